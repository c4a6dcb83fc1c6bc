package de.priritor.emsgui;

import de.priritor.Misc;
import de.priritor.emsc.Config;
import de.priritor.emsc.lang.Xlate;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * Language chooser with fine ComboBox as drop down list box showing language names in the targeted language.
 */
public class ConfLangChooser extends JComboBox<Integer> {
    EMSGUI emsgui;
    Config config;
    String oldvalue = null;
    String paramname;
    int oldindex = -1;
    String[] shortnames, longnames, fonts;
    
    public ConfLangChooser(Config config, EMSGUI emsgui) {
        this.config = config;
        this.emsgui = emsgui;
        ComboBoxRenderer new_renderer = new ComboBoxRenderer();
        new_renderer.setPreferredSize(new Dimension(emsgui.scaler.scale(200), emsgui.scaler.scale(15)));
        setRenderer(new_renderer);
        // Each language entry holds three colon-separated parts: short name, long name and font.
        String[] langs = Xlate.getCurrent().languages();
        shortnames = new String[langs.length];
        longnames = new String[langs.length];
        fonts = new String[langs.length];
        for (int i = 0; i < langs.length; i++) {
            String[] x = Misc.StringSplit(langs[i], ':');
            shortnames[i] = x[0];
            longnames[i] = x[1];
            fonts[i] = x[2];
            // Entries whose font part is the text long are left out of the list but keep their
            // array slot.
            if (!"long".equals(fonts[i])) {
                if ("".equals(fonts[i])) {
                    // An empty font part becomes null, selecting the default font in the renderer.
                    fonts[i] = null;
                }
                // The item is the array index, so it still names the entry when one before it was
                // skipped.
                addItem(i);
            }
        }
        setEditable(false);
        _refresh();
    }
    
    /**
     * Save current contents as configuration
     */
    public boolean updateConfig() {
        int newindex = (Integer) getSelectedItem();
        // oldindex stays -1 when the stored locale matched no entry, so any selection then counts
        // as a change.
        if (newindex != oldindex) {
            config.set(Config.LOCALE, shortnames[newindex]);
            // The new locale is only stored; the user is told it applies after a restart.
            emsgui.popupInfo(1, Xlate.get("LangEffectiveAfterRestart"));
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

    private void _refresh() {
        oldvalue = config.get(Config.LOCALE);
        // When no short name matches, the selection and oldindex are left as they were.
        for (int i = 0; i < shortnames.length; i++) {
            if (shortnames[i].equals(oldvalue)) {
                setSelectedItem(i);
                oldindex = i;
                break;
            }
        }
    }

    class ComboBoxRenderer extends JLabel implements ListCellRenderer {
        public ComboBoxRenderer() {
            setOpaque(true);
            setHorizontalAlignment(LEFT);
            setVerticalAlignment(CENTER);
        }

        /*
         * Shows the language name for the given index in that language's
         * font, if one is defined.
         */
        public Component getListCellRendererComponent(JList list, Object value, int index, 
                boolean isSelected, boolean cellHasFocus) {
            if (isSelected) {
                setBackground(list.getSelectionBackground());
                setForeground(list.getSelectionForeground());
            } else {
                setBackground(list.getBackground());
                setForeground(list.getForeground());
            }

            // The value is the entry's array index. It fails when nothing is selected, since value
            // is then null.
            int i = (Integer) value;
            // Index is -1 when the closed combo box paints its current value; that branch uses
            // bold.
            if (index >= 0 && index < longnames.length) {
                setText(longnames[i]);
                if (fonts[i] != null) {
                    setFont(new Font(fonts[i], Font.PLAIN, 12));
                } else {
                    setFont(de.priritor.emsgui.EMSGUI.default_font);            
                }
            } else { // no valid index, the value is the selected entry
                setText(longnames[i]);
                if (fonts[i] != null) {
                    setFont(new Font(fonts[i], Font.BOLD, 12));
                } else {
                    setFont(de.priritor.emsgui.EMSGUI.default_font);            
                }
            }
            
            return this;
        }
    }
}
