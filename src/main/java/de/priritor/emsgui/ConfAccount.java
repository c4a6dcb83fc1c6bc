/*
 * Builds the account page of the configuration window: a titled panel with user name and password
 * fields above a titled panel with a language chooser, stacked at the top of a BorderLayout. Each
 * field is bound to a key of emsgui.ems.newConfig. refresh reloads all three fields from it,
 * updateConfig writes them back and reports whether anything changed, and validateInput checks the
 * two text fields. bringToFront selects this page in its parent ConfWindow.
 */
package de.priritor.emsgui;

import de.priritor.emsc.Config;
import de.priritor.emsc.lang.Xlate;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class ConfAccount extends JPanel implements BringToFront {

    EMSGUI emsgui;
    Box box;
    JPanel authpanel;
    JPanel langpanel;
    Insets insets;
    ConfTextField ctf_un;
    ConfPasswordField ctf_pw;
    ConfLangChooser cc_lang;
    Wizard wizardwindow;
    InputValidatorText iv_text;
    InputValidatorText iv_pass;
    ConfWindow parent;
    
    public ConfAccount(EMSGUI emsgui, ConfWindow parent) {
        this.emsgui = emsgui;
        this.parent = parent;
        
        setLayout(new BorderLayout());
        
        box = Box.createVerticalBox();
        
        // PAGE_START keeps the box at its preferred height instead of stretching it over the whole
        // page.
        add(box, BorderLayout.PAGE_START);

        // The user name must be non-empty and have no whitespace anywhere.
        iv_text = new InputValidatorText(
                true  /* noLeadingWhitespace */        , true  /* noTrailingWhitespace */
                , true  /* noIntermediateWhitespace */    , false /* number */
            , true  /* notEmpty */ );

        // Unlike the user name, the password may contain spaces.
        iv_pass = new InputValidatorText(
                true  /* noLeadingWhitespace */        , true  /* noTrailingWhitespace */
                , false /* noIntermediateWhitespace */    , false /* number */
            , true  /* notEmpty */ );
        
        // Set before makeAuthPanel, which uses these scaled insets for its cells.
        insets = emsgui.scaler.getInsets(3, 3, 3, 3);
        
        // Both validators must already exist, because makeAuthPanel hands them to the fields.
        authpanel = makeAuthPanel();
        box.add(authpanel);

        GridBagLayout l_gbl = new GridBagLayout();
        langpanel = new JPanel(l_gbl);
        langpanel.setBorder(new TitledBorder(Xlate.get("Language")));
        box.add(langpanel);
        
        JLabel l_lang = new JLabel(Xlate.get("Language"));
        l_lang.setHorizontalAlignment(SwingConstants.TRAILING);
        langpanel.add(l_lang);
        // Column 0 with weight 0.2 and the label pushed to the trailing edge; the three columns
        // have equal weights, so they share extra width equally.
        l_gbl.setConstraints(l_lang, new GridBagConstraints(
            0,0,1,1,0.2,0.0,
            GridBagConstraints.LINE_END,
            GridBagConstraints.HORIZONTAL,
            insets,0,0));
        
        // A missing or empty locale is set to en_US before the chooser is created from the config.
        String s = emsgui.ems.newConfig.get(Config.LOCALE);
        if (s==null || "".equals(s))
            emsgui.ems.newConfig.set(Config.LOCALE, "en_US");
        
        try {
            cc_lang = new ConfLangChooser(emsgui.ems.newConfig, emsgui);
        } catch (Exception e) {
            e.printStackTrace();
        }
        langpanel.add(cc_lang);
        // Fill NONE keeps the chooser at its preferred width inside its column.
        l_gbl.setConstraints(cc_lang, new GridBagConstraints(
            1,0,1,1,0.2,0.0,
            GridBagConstraints.LINE_START,
            GridBagConstraints.NONE,
            insets,0,0));
        
        // only here to make the cc_lang narrower and pull
        // it a little closer to the JLabel...
        JLabel spacer1 = new JLabel("");
        langpanel.add(spacer1);
        // The spacer takes the third column's share of the width, which keeps the chooser's column
        // narrow.
        l_gbl.setConstraints(spacer1, new GridBagConstraints(
            2,0,1,1,0.2,0.0,
            GridBagConstraints.LINE_START,
            GridBagConstraints.HORIZONTAL,
            insets,0,0));

    }

    private JPanel makeAuthPanel() {
        GridBagLayout gbl2 = new GridBagLayout();
        authpanel = new JPanel(gbl2);
        authpanel.setBorder(new TitledBorder(Xlate.get("AccountDetails")));

        JLabel l_un = new JLabel(Xlate.get("Username"));
        l_un.setHorizontalAlignment(SwingConstants.TRAILING);
        authpanel.add(l_un);
        // Labels sit in column 0 and fields in column 1; with all weights zero, the grid keeps its
        // preferred size and is centred.
        gbl2.setConstraints(l_un, new GridBagConstraints(
            0,0,1,1,0.0,0.0,
            GridBagConstraints.LINE_END,
            GridBagConstraints.NONE,
            insets,0,0));
        
        ctf_un = new ConfTextField(emsgui.ems.newConfig, Config.USERNAME, 20, iv_text);
        Component c_ctf_un = ctf_un;
        authpanel.add(c_ctf_un);
        gbl2.setConstraints(c_ctf_un, new GridBagConstraints(
            1,0,1,1,0.0,0.0,
            GridBagConstraints.LINE_START,
            GridBagConstraints.NONE,
            insets,0,0));
        
        JLabel l_pw = new JLabel(Xlate.get("Password"));
        l_pw.setHorizontalAlignment(SwingConstants.TRAILING);
        authpanel.add(l_pw);
        gbl2.setConstraints(l_pw, new GridBagConstraints(
            0,1,1,1,0.0,0.0,
            GridBagConstraints.LINE_END,
            GridBagConstraints.NONE,
            insets,0,0));

        ctf_pw = new ConfPasswordField(emsgui.ems.newConfig, Config.PASSWORD, 20, iv_pass);
        Component c_ctf_pw = ctf_pw;
        authpanel.add(c_ctf_pw);
        gbl2.setConstraints(c_ctf_pw, new GridBagConstraints(
            1,1,1,1,0.0,0.0,
            GridBagConstraints.LINE_START,
            GridBagConstraints.NONE,
            insets,0,0));
        
        return authpanel;
    }

    public boolean updateConfig() {
        boolean changed = false;
        // |= evaluates every call, so each field writes back even after an earlier one reported a
        // change.
        changed |= ctf_un.updateConfig();
        changed |= ctf_pw.updateConfig();
        changed |= cc_lang.updateConfig();
        return changed;
    }
    
    public void refresh() {
        ctf_un.refresh();
        ctf_pw.refresh();
        cc_lang.refresh();
    }
    
    public boolean validateInput() {
        boolean wrong = ctf_un.validateInput(Xlate.get("Username"));
        // || skips the password check once the user name is reported wrong; true means invalid
        // input.
        wrong = wrong || ctf_pw.validateInput(Xlate.get("Password"));
        return wrong;
    }

    public void bringToFront() {
        parent.setSelectedPane(this);
    }

}
