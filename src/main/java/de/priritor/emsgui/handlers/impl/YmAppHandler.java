/*
 * Handler named WP_YM wrapping a RegWriterYahoo, so restore resets that writer's setup; it counts
 * as running if ProcessFinder finds any of three names, stopping at the first hit.
 */
package de.priritor.emsgui.handlers.impl;

import de.priritor.emsgui.wizard.RegWriterYahoo;
import de.priritor.utils.ProcessFinder;

public class YmAppHandler extends RegistryWriterWrappingHandler {

    public YmAppHandler() {
        super("WP_YM", new RegWriterYahoo());
    }


    @Override
    public boolean isRunning() {
        return ProcessFinder.findProcess("Yahoo! Messenger")
                || ProcessFinder.findProcess("Y!TrayWnd")
                || ProcessFinder.findProcess("ymsgr-tray-wnd");
    }
}
