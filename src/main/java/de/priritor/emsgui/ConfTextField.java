package de.priritor.emsgui;

import de.priritor.emsc.Config;

/**
  Text field bound to one value of the config. The value may be a String or a
  number (Integer, Long, Float, Double); an empty field means the value is unset.
*/

public class ConfTextField extends JTextFieldValidated {

  Config config;
  String oldvalue = null;
  Config.ValueDef<?> paramname;

  public ConfTextField(Config config, Config.ValueDef<?> what, int size, InputValidatorText iv) {
    super(iv);
    paramname = what;
    this.config = config;
    setColumns(size);
    refresh();
  }

  /**
   * Writes the field to the config when it differs from the value shown by the last refresh and
   * returns true then. A number that does not parse leaves the config as it is and reports no
   * change; the validator is there to catch such input first.
   */
  @SuppressWarnings("unchecked")
  public boolean updateConfig() {
    String newvalue = getText();
    if (newvalue == null) newvalue = "";
    if (newvalue.equals(oldvalue)) return false;
    Object value;
    try {
      value = parse(newvalue);
    } catch (NumberFormatException e) {
      return false;
    }
    config.set((Config.ValueDef<Object>) paramname, value);
    return true;
  }

  /**
   * Reloads the field from the config and makes that the baseline for the next updateConfig.
   */
  public void refresh() {
    Object value = config.get(paramname);
    oldvalue = value == null ? "" : value.toString();
    setText(oldvalue);
  }

  /**
   * Converts the text to the type of the config value; "" (or only blanks for a number) is null.
   */
  Object parse(String text) {
    Class<?> t = paramname.getType();
    if (t == String.class) return text.equals("") ? null : text;
    text = text.trim();
    if (text.equals("")) return null;
    if (t == Integer.class) return Integer.valueOf(text);
    if (t == Long.class) return Long.valueOf(text);
    if (t == Float.class) return Float.valueOf(text);
    if (t == Double.class) return Double.valueOf(text);
    return text;
  }
}
