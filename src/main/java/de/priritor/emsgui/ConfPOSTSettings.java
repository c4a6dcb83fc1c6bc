/*
 * Builds the settings page for the POST uplink parameters: the constructor passes the parent
 * window, a title key and an explanation key to ConfListOfSettings, then calls init, which
 * describes each setting as a FieldData and hands the whole list to the superclass in one call.
 */
package de.priritor.emsgui;

import de.priritor.emsc.Config;

import java.util.ArrayList;
import java.util.List;

/**
  Parameters for POST method uplink.
*/

public class ConfPOSTSettings extends ConfListOfSettings {

  public ConfPOSTSettings(EMSGUI emsgui, ConfWindow parent) {
    super(emsgui, parent, "CW_POSTSettings", "CPS_EXPLANATION");
    init();
  }

  /**
   * Final because the constructor calls it, so a subclass cannot override a method that runs
   * during construction. Each FieldData pairs a Config key with translation keys for its label,
   * tooltip and value format: CPS_FORMAT_MS for the hold-off and duration settings, CPS_FORMAT for
   * counts and sizes.
   */
  final void init() {

    List<FieldData> fds = new ArrayList<>();

    fds.add(new FieldData(
      Config.POST_MIN_HOLDOFF, 4, "CPS_MIN_HOLDOFF",
      "CPS_MIN_HOLDOFF_TOOLTIP", "CPS_FORMAT_MS", 1, 1000, 5)
    );

    fds.add(new FieldData(
      Config.POST_TYP_HOLDOFF, 4, "CPS_TYP_HOLDOFF",
      "CPS_TYP_HOLDOFF_TOOLTIP", "CPS_FORMAT_MS", 5, 3000, 500)
    );

    fds.add(new FieldData(
      Config.POST_MAX_HOLDOFF, 5, "CPS_MAX_HOLDOFF",
      "CPS_MAX_HOLDOFF_TOOLTIP", "CPS_FORMAT_MS", 20, 20000, 3000)
    );

    fds.add(new FieldData(
      Config.POST_ERR_HOLDOFF, 5, "CPS_ERR_HOLDOFF",
      "CPS_ERR_HOLDOFF_TOOLTIP", "CPS_FORMAT_MS", 1000, 20000, 5000)
    );

    fds.add(new FieldData(
      Config.POST_MIN_QUEUE, 2, "CPS_MIN_QUEUE",
      "CPS_MIN_QUEUE_TOOLTIP", "CPS_FORMAT", 1, 20, 3)
    );

    fds.add(new FieldData(
      Config.POST_MAX_FRAMES, 4, "CPS_MAX_FRAMES",
      "CPS_MAX_FRAMES_TOOLTIP", "CPS_FORMAT", 1, 5000, 100)
    );

    fds.add(new FieldData(
      Config.POST_MAX_CONNECTIONS, 2, "CPS_MAX_CONNECTIONS",
      "CPS_MAX_CONNECTIONS_TOOLTIP", "CPS_FORMAT", 1, 20, 2)
    );

    fds.add(new FieldData(
      Config.POST_AVG_UPLINK_DUR, 4, "CPS_AVG_UPLINK_DUR",
      "CPS_AVG_UPLINK_DUR_TOOLTIP", "CPS_FORMAT_MS", 1, 5000, 500)
    );

    fds.add(new FieldData(
      Config.POST_MIN_POST_SIZE, 5, "CPS_MIN_POST_SIZE",
      "CPS_MIN_POST_SIZE_TOOLTIP", "CPS_FORMAT", 100, 20000, 3000)
    );

    // The list goes to the superclass only once it is complete, so any new setting has to be added
    // to fds before this call.
    super.init(fds);
  }
}
