/*
 * Handler named WP_WMP wrapping a RegWriterWMP, so restore resets that writer's setup; it counts
 * as running when ProcessFinder finds the Media Player name.
 */
package de.priritor.emsgui.handlers.impl;

import de.priritor.emsgui.wizard.RegWriterWMP;
import de.priritor.utils.ProcessFinder;

public class WmpAppHandler extends RegistryWriterWrappingHandler {

    public WmpAppHandler() {
        super("WP_WMP", new RegWriterWMP());
    }

    @Override
    public boolean isRunning() {
        return ProcessFinder.findProcess("Windows Media Player");
    }

}
