package de.priritor.emsgui;

import de.priritor.emsc.Config;
import de.priritor.emsc.Main;

import javax.swing.JCheckBox;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A simple ON/OFF-Selection.
 */
public class ConfEnableField extends JCheckBox {
    EMSGUI emsgui;
    Config.ValueDef<Boolean> paramname;
    boolean oldvalue;
    InputValidatorText iv;
    boolean immediateAction;

    /**
     * Constructor. Automatically connects to Config argument to extract
     * previously saved information.
     * 
     * @param parent
     *            EMSGUI main window
     * @param what
     *            ValueDef identifying relevant item in Config
     */
    public ConfEnableField(EMSGUI parent, Config.ValueDef<Boolean> what) {
        this(parent, what, null, false);
    }

    /**
     * Constructor. Automatically connects to Config argument to extract
     * previously saved information.
     * 
     * @param parent
     *            EMSGUI main window
     * @param what
     *            ValueDef identifying relevant item in Config
     */
    public ConfEnableField(EMSGUI parent, Config.ValueDef<Boolean> what, boolean immediate) {
        this(parent, what, null, immediate);
    }

    /**
     * Constructor. Automatically connects to Config argument to extract
     * previously saved information.
     * 
     * @param parent
     *            EMSGUI main window
     * @param what
     *            ValueDef identifying relevant item in Config
     * @param iv
     *            InputValidator, or null if none
     */
    public ConfEnableField(EMSGUI parent, Config.ValueDef<
        Boolean> what, InputValidatorText iv, boolean immediate) {
        emsgui = parent;
        paramname = what;
        this.iv = iv;
        immediateAction = immediate;
        // Loads the stored value into oldvalue before any listener is attached, so the initial
        // setSelected cannot trigger an immediate save.
        _refresh();
        if (immediateAction) {
            // In immediate mode every state change is written to newConfig and saved at once,
            // bypassing the compare against oldvalue done in updateConfig.
            ChangeListener listenerCheck = new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    emsgui.ems.newConfig.set(paramname, isSelected());
                    Main.saveConfigTask.run();
                }
            };
            addChangeListener(listenerCheck);
        }
    }

    /**
     * Save current contents as configuration
     */
    public boolean updateConfig() {
        boolean newstate = isSelected();
        // Writes only when the box differs from the value last loaded, so an untouched checkbox
        // leaves the config and the return value unchanged.
        if (newstate != oldvalue) {
            emsgui.ems.newConfig.set(paramname, newstate);
            return true;
        }
        return false;
    }

    /**
     * Refresh display from config
     */
    public void refresh() {
        _refresh();
    }

    /**
     * Also resets oldvalue, so changes made before a refresh are no longer reported by
     * updateConfig.
     */
    private void _refresh() {
        // A missing entry reads as false, so an unset option shows unchecked and, while left
        // unchecked, is never written by updateConfig.
        oldvalue = emsgui.ems.newConfig.get(paramname, false);
        setSelected(oldvalue);
    }

    /**
     * Input validation. A checkbox cannot hold invalid input.
     * 
     * @return always false (no errors)
     */
    public boolean validateInput() {
        return false;
    }

    /**
     * Input validation of a field. A checkbox cannot hold invalid input.
     * 
     * @param fieldname
     *            name of this field to display if there are errors, or null to
     *            not output messages
     * @return always false (no errors)
     */
    public boolean validateInput(String fieldname) {
        return false;
    }
}
