/*
 * Handler named WP_MSNM wrapping a RegWriterMSN, so restore resets that writer's setup; it counts
 * as running if ProcessFinder finds either of two names, checked in order.
 */
package de.priritor.emsgui.handlers.impl;

import de.priritor.emsgui.wizard.RegWriterMSN;
import de.priritor.utils.ProcessFinder;

public class MsnAppHandler extends RegistryWriterWrappingHandler {

    public MsnAppHandler() {
        super("WP_MSNM", new RegWriterMSN());
    }

    @Override
    public boolean isRunning() {
        return ProcessFinder.findProcess("Windows Messenger")
                || ProcessFinder.findProcess("DDE Server Window");
    }
}
