/*
 * Builds the configuration panel for the GET HTTP tuning parameters. It describes ten integer
 * settings as FieldData entries and hands them to the shared list panel, which turns each into a
 * labelled, range-checked text field.
 */
package de.priritor.emsgui;

import de.priritor.emsc.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * Panel to input the various GET HTTP parameters
 */
public class ConfGETSettings extends ConfListOfSettings {

    public ConfGETSettings(EMSGUI emsgui, ConfWindow parent) {
        // The superclass constructor must run first, because it creates the scrollable panel that
        // init() fills with rows.
        super(emsgui, parent, "CW_GETSettings", "CGS_EXPLANATION");
        init();
    }

    /**
     * Initialize GUI elements
     */
    public final void init() {
        List<FieldData> fds = new ArrayList<FieldData>();
        // Arguments after the tooltip key are minimum, maximum and default. This row is 4
        // characters wide, accepts 1 to 1000 ms and shows 5 as the default in its description.
        fds.add(new FieldData(Config.GET_MIN_HOLDOFF, 4,
                "CGS_MIN_HOLDOFF", "CGS_MIN_HOLDOFF_TOOLTIP", "CGS_FORMAT_MS", 1, 1000, 5));
        fds.add(new FieldData(Config.GET_TYP_HOLDOFF, 4,
                "CGS_TYP_HOLDOFF", "CGS_TYP_HOLDOFF_TOOLTIP", "CGS_FORMAT_MS", 5, 3000, 500));
        fds.add(new FieldData(Config.GET_MAX_HOLDOFF, 5,
                "CGS_MAX_HOLDOFF", "CGS_MAX_HOLDOFF_TOOLTIP", "CGS_FORMAT_MS", 20, 20000, 3000));
        fds.add(new FieldData(Config.GET_ERR_HOLDOFF, 5,
                "CGS_ERR_HOLDOFF", "CGS_ERR_HOLDOFF_TOOLTIP", "CGS_FORMAT_MS", 1000, 20000, 5000));
        fds.add(new FieldData(Config.GET_MIN_QUEUE, 2,
                "CGS_MIN_QUEUE", "CGS_MIN_QUEUE_TOOLTIP", "CGS_FORMAT", 1, 20, 3));
        fds.add(new FieldData(Config.GET_MAX_BLOCKS, 4,
                "CGS_MAX_BLOCKS", "CGS_MAX_BLOCKS_TOOLTIP", "CGS_FORMAT", 1, 5000, 10));
        fds.add(new FieldData(Config.GET_MAX_CONNECTIONS, 2,
                "CGS_MAX_CONNECTIONS", "CGS_MAX_CONNECTIONS_TOOLTIP", "CGS_FORMAT", 1, 20, 2));
        fds.add(new FieldData(Config.GET_AVG_UPLINK_DUR, 4,
                "CGS_AVG_UPLINK_DUR", "CGS_AVG_UPLINK_DUR_TOOLTIP", "CGS_FORMAT_MS", 1, 5000, 500));
        fds.add(new FieldData(Config.GET_MIN_GET_SIZE, 5,
                "CGS_MIN_GET_SIZE", "CGS_MIN_GET_SIZE_TOOLTIP", "CGS_FORMAT", 100, 20000, 3000));
        fds.add(new FieldData(Config.GET_MAX_GET_SIZE, 5,
                "CGS_MAX_GET_SIZE", "CGS_MAX_GET_SIZE_TOOLTIP", "CGS_FORMAT", 100, 1000000, 30000));
        // The order of the list is the order of the rows on screen.
        super.init(fds);
    }

}
