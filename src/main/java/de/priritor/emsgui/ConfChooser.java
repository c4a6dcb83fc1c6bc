/*
 * Non-editable combo box that shows display strings and maps the selected position to a typed
 * option stored under one config key. refresh selects the entry whose option equals the stored
 * value and records that index. updateConfig writes the selected option back only when the index
 * differs from the recorded one.
 */
package de.priritor.emsgui;

import de.priritor.emsc.Config;

import javax.swing.JComboBox;

public class ConfChooser<T> extends JComboBox<String> {

    private static final long serialVersionUID = 1L;

    Config config;
    Object oldvalue = null;
    T[] options;
    Config.ValueDef<T> paramname;
    int oldindex = -1;

    @Deprecated
    public ConfChooser(Config config, Config.ValueDef<T> what, T[] options) {
        // The cast throws ClassCastException at run time unless options is really a String array.
        this(config, what, options, (String[]) options);
    }

    public ConfChooser(Config config, Config.ValueDef<T> what, T[] options, String[] display) {
        super(display); // uses toString() internally
        paramname = what;
        this.config = config;
        this.options = options;
        setEditable(false);
        _refresh();
    }

    public boolean updateConfig() {
        int newindex = getSelectedIndex();
        if (newindex != oldindex) {
            config.set(paramname, options[newindex]);
            return true;
        }
        return false;
    }

    public void refresh() {
        _refresh();
    }

    private void _refresh() {
        oldvalue = config.get(paramname);
        // If no option equals the stored value, neither the selection nor oldindex changes.
        for (int i = 0; i < options.length; i++)
            if (options[i].equals(oldvalue)) {
                setSelectedIndex(i);
                oldindex = i;
                break;
            }
    }
}
