package de.priritor.emsgui;

import de.priritor.emsc.Config;

/**
  Password field bound to a string value of the config.
*/

public class ConfPasswordField extends JPasswordFieldValidated {

  Config config;
  String oldvalue = null;
  Config.ValueDef<String> paramname;

  public ConfPasswordField(Config config, Config.ValueDef<String> what, int size) {
    this(config, what, size, null);
  }

  public ConfPasswordField(Config config, Config.ValueDef<String> what, int size, InputValidatorText iv) {
    super(iv);
    paramname = what;
    this.config = config;
    this.iv = iv;
    setColumns(size);
    oldvalue = config.get(what);
    setText(oldvalue);
  }

  /**
   * Returns true when the stored value differs from the field; an empty field counts as unset, so
   * clearing an unset password reports no change.
   */
  public boolean updateConfig() {
    String newvalue = new String(getPassword());
    if (newvalue.equals(""))  {
      if (oldvalue == null) return false;
      newvalue = null;
    }
    else if (newvalue.equals(oldvalue)) return false;
    // A cleared field is stored as null, so the stored password is removed.
    config.set(paramname, newvalue);
    return true;
  }

  /**
   * Reloads the field from the config and makes that the baseline for the next updateConfig.
   */
  public void refresh() {
    oldvalue = config.get(paramname);
    setText(oldvalue);
  }
}
