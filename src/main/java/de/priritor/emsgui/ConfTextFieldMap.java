package de.priritor.emsgui;

import de.priritor.emsc.Config;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;

/**
  Text area bound to a string map of the config, one entry per line: key,
  separator, value. Lines are split with the pattern of the validator, whose
  first group is the key and whose second group is the value.
*/

public class ConfTextFieldMap extends JTextAreaValidated {

  Config config;
  String oldvalue = null;
  Config.MapDef<String, String> paramname;
  InputValidatorMultilinePattern ivp;
  String separator;

  public ConfTextFieldMap(Config config, Config.MapDef<String, String> what, int rows, int columns,
      InputValidatorMultilinePattern iv, String separator) {
    super(null, rows, columns, iv);
    paramname = what;
    this.config = config;
    this.ivp = iv;
    this.separator = separator;
    refresh();
  }

  /**
   * Replaces the map in the config with the lines of the area when the text differs from the one
   * shown by the last refresh, and returns true then. Blank lines and lines the pattern does not
   * match are left out.
   */
  public boolean updateConfig() {
    String newvalue = getText();
    if (newvalue.equals(oldvalue)) return false;
    Map<String, String> entries = new LinkedHashMap<String, String>();
    for (String line : newvalue.split("\r?\n|\r")) {
      if (line.length() == 0) continue;
      Matcher m = ivp.getPattern().matcher(line);
      if (m.matches()) entries.put(m.group(1), m.group(2));
    }
    Map<String, String> map = config.get(paramname);
    if (map.equals(entries)) return false;
    map.clear();
    map.putAll(entries);
    return true;
  }

  /**
   * Reloads the area from the config and makes that the baseline for the next updateConfig.
   */
  public void refresh() {
    StringBuilder sb = new StringBuilder();
    for (Map.Entry<String, String> e : config.get(paramname).entrySet()) {
      if (sb.length() > 0) sb.append('\n');
      sb.append(e.getKey()).append(separator).append(e.getValue());
    }
    oldvalue = sb.toString();
    setText(oldvalue);
  }
}
