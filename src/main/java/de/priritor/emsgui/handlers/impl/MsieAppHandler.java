/*
 * Handler named WP_MSIE that wraps a RegWriterMSIE, so its restore resets that writer's setup, and
 * counts as running when ProcessFinder finds the Internet Explorer name.
 */
package de.priritor.emsgui.handlers.impl;

import de.priritor.emsgui.wizard.RegWriterMSIE;
import de.priritor.utils.ProcessFinder;

public class MsieAppHandler extends RegistryWriterWrappingHandler {

    public MsieAppHandler() {
        super("WP_MSIE", new RegWriterMSIE());
    }

    @Override
    public boolean isRunning() {
        return ProcessFinder.findProcess("Microsoft Internet Explorer");
    }
}
