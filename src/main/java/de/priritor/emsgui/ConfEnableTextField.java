package de.priritor.emsgui;

import de.priritor.emsc.Config;
import de.priritor.emsc.Main;

import javax.swing.JCheckBox;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Combination of on/off checkbox and text field. The user can activate fields
 * and fill them with appropriate values. With ImmediateAction, server ports are
 * also activated immediately.
 */

public class ConfEnableTextField {
    ConfTextField ctf;
    JCheckBox jcb;
    EMSGUI emsgui;
    Config config;
    Config.ValueDef<?> paramname;
    String text;
    int size;
    String defaultvalue;
    boolean state;
    InputValidatorText iv;
    boolean invertActivationBehavior;
    boolean immediateAction;
    boolean enabled;
    boolean validating;

    /**
     * Constructor. Automatically connects to Config argument to extract
     * previously saved information.
     * 
     * @param emsgui
     *            EMSGUI main window
     * @param what
     *            ValueDef identifying relevant item in Config
     * @param text
     *            text string associated with JCheckBox
     * @param size
     *            field length of the text field
     * @param defaultval
     *            default value when input field is activated but not filled in
     * @param iv
     *            InputValidator, or null if none
     */
    public ConfEnableTextField(final EMSGUI emsgui, final Config.ValueDef<?> what, final String text,
            final int size, final String defaultval, final InputValidatorText iv) {
        this(emsgui, what, text, size, defaultval, iv, false, false);
    }

    /**
     * Constructor. Automatically connects to Config argument to extract
     * previously saved information.
     * 
     * @param parent
     *            EMSGUI main window
     * @param what
     *            ValueDef identifying relevant item in Config
     * @param text
     *            text string associated with JCheckBox
     * @param size
     *            field length of the text field
     * @param defaultval
     *            default value when input field is activated but not filled in
     * @param iv
     *            InputValidator, or null if none
     * @param invertActivation
     *            if true, activation sense is inverted
     * @param immediate
     *            if true, server ports are opened upon checking box
     */
    public ConfEnableTextField(final EMSGUI parent, final Config.ValueDef<?> what, final String text,
            final int size, final String defaultval, final InputValidatorText iv,
            final boolean invertActivation, final boolean immediate) {
        this.emsgui = parent;
        this.config = emsgui.ems.newConfig;
        this.paramname = what;
        this.text = text;
        this.size = size;
        this.defaultvalue = defaultval;
        this.iv = iv;
        this.invertActivationBehavior = invertActivation;
        this.immediateAction = immediate;

        ctf = new ConfTextField(config, what, size, iv);
        jcb = new JCheckBox(text);
        _refresh();
        // An unset option shows the default in the text field, so ticking the box later starts
        // from a usable value.
        if (!state) {
            ctf.setText(defaultvalue);
        }

        ChangeListener listenerCheck = new ChangeListener() {
            public void stateChanged(final ChangeEvent e) {
                // While validateInput runs, nested state changes are ignored so validation cannot
                // re-enter this listener.
                if (validating) {
                    return;
                }
                // With inverted activation the text field is editable while the box is unchecked.
                ctf.setEnabled(jcb.isSelected() ^ invertActivationBehavior);
                if (jcb.isSelected() && !state) {
                    // just activated
                    if (immediateAction && validateInput(null)) {
                        jcb.setSelected(false);
                    } else {
                        state = true;
                        if (!invertActivationBehavior && "".equals(ctf.getText())) {
                            ctf.setText(defaultvalue);
                        }
                        if (immediateAction) {
                            try {
                                // A non-numeric text leaves state set but opens no port and writes
                                // nothing to the config.
                                int port = Integer.parseInt(ctf.getText());
                                config.set((Config.ValueDef<Integer>) paramname, port);
                                Main.saveConfigTask.run();
                                emsgui.activatePort(paramname, port);
                            } catch (NumberFormatException fe) {
                                // do nothing if input not numeric
                            }
                        }
                    }
                } else if (!jcb.isSelected() && state) {
                    // just deactivated
                    if (invertActivationBehavior && "".equals(ctf.getText())) {
                        ctf.setText(defaultvalue);
                    }
                    // Without immediate action state stays true after unchecking, so a later
                    // recheck is not treated as a fresh activation until refresh.
                    if (immediateAction) {
                        state = false;
                        try {
                            int port = Integer.parseInt(ctf.getText());
                            // Clears the config entry before closing the port; if the text is not
                            // numeric neither happens but state is already false.
                            config.set(paramname, null);
                            Main.saveConfigTask.run();
                            emsgui.deactivatePort(port);
                        } catch (NumberFormatException fe) {
                            // do nothing if input not numeric
                        }
                    }
                }
            }
        };
        jcb.addChangeListener(listenerCheck);
    }

    /**
     * Derives state from the config and sets both widgets to match; the text field is enabled only
     * when the whole control is enabled and the checkbox sense, after inversion, is active.
     */
    void setState() {
        // The tricky part here is noticing the difference between not having
        // any config, and the config being Integer 0.
        state = false;
        Class c = paramname.getType();
        if (c == Integer.class) {
            Integer i = config.get((Config.ValueDef<Integer>) paramname, 0);
            // An Integer 0 counts as unset, so a stored port of 0 shows the box unchecked.
            state = i != 0;
        } else if (c == Boolean.class) {
            state = config.get((Config.ValueDef<Boolean>) paramname, false);
        } else {
            // Any other type counts as set whenever a value is present, including an empty string.
            state = config.get((Config.ValueDef<String>) paramname) != null;
        }
        if (!state) {
            // The bitwise & combines plain booleans, so both operands are always evaluated.
            ctf.setEnabled(enabled & invertActivationBehavior);
            jcb.setSelected(false);
        } else {
            ctf.setEnabled(enabled & !invertActivationBehavior);
            jcb.setSelected(true);
        }
    }

    public void setEnabled(boolean yesno) {
        enabled = yesno;
        jcb.setEnabled(yesno);
        setState();
    }

    public JCheckBox getJCheckBox() {
        return jcb;
    }

    public ConfTextField getConfTextField() {
        return ctf;
    }

    /**
     * Save current contents as configuration
     */
    public boolean updateConfig() {
        System.out.println("DEBUG updateConfig cetf " + paramname);
        // An unchecked box or empty text both clear the field, and ctf.updateConfig then stores
        // that empty value.
        boolean newstate = jcb.isSelected() && !"".equals(ctf.getText());
        if (newstate == false) {
            ctf.setText("");
        }
        return ctf.updateConfig();
    }

    /**
     * Refresh display from config
     */
    public void refresh() {
        _refresh();
    }

    private void _refresh() {
        setState();
    }

    /**
     * Input validation of the text field.
     * 
     * @param fieldname
     *            name of this field to display if there are errors, or null to
     *            not output messages
     * @return false if all OK, true if there are errors
     */
    public boolean validateInput(String fieldname) {
        if (iv == null) {
            return false;
        }
        boolean invalid = false;
        // Guards against recursion through the checkbox listener, which itself calls
        // validateInput.
        if (validating) {
            return false;
        }
        validating = true;
        if (!jcb.isSelected()) {
            invalid = false;
        }
        // The result is taken from the text field even when the box is unchecked; the preceding
        // assignment has no effect.
        invalid = ctf.validateInput(fieldname);
        validating = false;
        return invalid;
    }
}
