/*
 * Provides the shared base for configuration panels that show a list of settings, each as a row
 * with a tooltip label, a text field bound to a Config entry, and a range or format description. A
 * subclass constructor calls this constructor, which lays out the explanation and an empty
 * scrollable panel, and then calls init(), which adds one row per FieldData of a supported type.
 * The list kept by init() is what updateConfig(), refresh() and validateInput() later iterate, so
 * init() must have run before any of them.
 */
package de.priritor.emsgui;

import de.priritor.emsc.Config;
import de.priritor.emsc.lang.Xlate;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Panel to input a list of configuration parameters
 */
public abstract class ConfListOfSettings extends JPanel implements Closing, BringToFront {
    final EMSGUI emsgui;
    final ConfWindow parent;
    final GridBagLayout gbl, gbl2;
    /**
     * Rows are added to this inner panel, which sits inside jsp so that long lists scroll
     * vertically.
     */
    final JPanel postoptspanel; // scrollable
    final Insets insets;
    final JScrollPane jsp;
    List<FieldData> fields;
    /**
     * Grid row for the next field. It starts at 0 and each _ctf call advances it.
     */
    int row;

    /**
     * Constructor.
     *
     * @param emsgui
     *            EMSGUI main window
     * @param title
     *            caption for frame of list of items
     * @param explanation
     *            paragraph explaining the group
     */
    public ConfListOfSettings(EMSGUI emsgui, ConfWindow parent, String title, String explanation) {
        this.emsgui = emsgui;
        this.parent = parent;
        insets = emsgui.scaler.getInsets(1, 1, 1, 1);
        gbl = new GridBagLayout();
        setLayout(gbl);

        gbl2 = new GridBagLayout();
        postoptspanel = new JPanel(gbl2);

        JLabel expl = new JLabel(Xlate.get(explanation));
        add(expl);
        // A y weight of 0 keeps the explanation at its natural height, while the scroll pane below
        // gets 1.0 and takes all spare space.
        gbl.setConstraints(expl, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.FIRST_LINE_START, GridBagConstraints.BOTH,
                insets, 0, 0));

        jsp = new JScrollPane();
        jsp.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        // With horizontal scrolling off, the rows must fit the panel's width.
        jsp.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        jsp.setBorder(new TitledBorder(Xlate.get(title)));
        jsp.setViewportView(postoptspanel);
        add(jsp);
        gbl.setConstraints(jsp, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0,
                GridBagConstraints.FIRST_LINE_START, GridBagConstraints.BOTH,
                insets, 0, 0));
    }

    /**
     * Enter items.
     */
    public void init(List<FieldData> fields) {
        this.fields = fields;
        for (FieldData fd : fields) {
            Class t = fd.valueDef.getType();
            // Only these value types get a row, and an entry of any other type is skipped.
            if (t == Integer.class || t == Long.class || t == String.class
                    || t == Float.class || t == Double.class) {
                _ctf(fd);
            }
        }
        // Revalidates so the scroll pane lays out the rows that were added after construction.
        jsp.revalidate();
    }

    /**
     * Display and make modifyable a config-item with a text label.
     */
    protected void _ctf(FieldData fd) {
        InputValidatorText iv;
        JLabel desc;
        Class t = fd.valueDef.getType();
        // Only the Integer validator receives the FieldData bounds. For GET_MIN_HOLDOFF it gets 1
        // and 1000, and the description formats 1, 1000 and the default 5.
        if (t == Integer.class) {
            iv = new InputValidatorText(true, true, true, false,
                    fd.minIntValue, fd.maxIntValue);
            desc = new JLabel(Xlate.get(fd.format, fd.minIntValue, fd.maxIntValue, fd.defaultIntValue));
        } else if (t == Long.class) {
            iv = new InputValidatorText(true, true, true, true, false);
            // Long and String rows pass no values to the format, so their FieldData needs no
            // bounds.
            desc = new JLabel(Xlate.get(fd.format));
        } else if (t == Float.class || t == Double.class) {
            iv = new InputValidatorText(true, true, true, true, false, true);
            desc = new JLabel(Xlate.get(fd.format, fd.minDoubleValue, fd.maxDoubleValue, fd.defaultDoubleValue));
        } else {
            iv = new InputValidatorText(true, true, true, false, false);
            desc = new JLabel(Xlate.get(fd.format));
        }
        fd.ctf = new ConfTextField(emsgui.ems.newConfig, fd.valueDef, fd.size,
                iv);
        JLabel l = new JLabel(Xlate.get(fd.label));
        l.setToolTipText(Xlate.get(fd.toolTip));
        postoptspanel.add(l);
        postoptspanel.add(fd.ctf);
        postoptspanel.add(desc);
        // Each row spans three columns: the label right-aligned in column 0, the text field in
        // column 1 and the description in column 2.
        gbl2.setConstraints(l, new GridBagConstraints(0, row, 1, 1, 0, 0,
                GridBagConstraints.LINE_END, GridBagConstraints.NONE, insets, 0, 0));
        gbl2.setConstraints(fd.ctf, new GridBagConstraints(1, row, 1, 1, 0, 0,
                GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, insets, 0, 0));
        gbl2.setConstraints(desc, new GridBagConstraints(2, row, 1, 1, 0, 0,
                GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, insets, 0, 0));
        row++;
    }

    /**
     * Closing window callback. Nothing to do here; the configuration is
     * saved in updateConfig().
     */
    public void closing(final Window window) {
    }

    /**
     * Save current contents as configuration
     */
    public boolean updateConfig() {
        boolean changed = false;
        for (FieldData fd : fields) {
            // Uses |= rather than || so that every field saves its value, even after an earlier
            // one has reported a change.
            changed |= fd.ctf.updateConfig();
        }
        return changed;
    }

    /**
     * Refresh display from config
     */
    public void refresh() {
        for (FieldData fd : fields) {
            fd.ctf.refresh();
        }
    }

    public boolean validateInput() {
        boolean wrong = false;
        for (FieldData fd : fields) {
            // Every field is checked, not only up to the first error. The result is true if any
            // field is invalid and false if all are OK.
            wrong |= fd.ctf.validateInput();
        }
        return wrong;
    }

    @Override
    public void bringToFront() {
        // Shows this panel by selecting it in the owning configuration window.
        parent.setSelectedPane(this);
    }

    public static class FieldData<E> {

        final Config.ValueDef<?> valueDef;
        final int size;
        final String label, toolTip, format;
        // Integer fields
        int minIntValue, maxIntValue, defaultIntValue;
        // Double or Float fields
        double minDoubleValue, maxDoubleValue, defaultDoubleValue;
        /**
         * Set by _ctf when the row is built, and used afterwards for saving, refreshing and
         * validating.
         */
        ConfTextField ctf;

        /**
         * Leaves every numeric bound at zero, which suits Long and String rows, since their
         * description takes no values.
         */
        public FieldData(Config.ValueDef<?> valueDef, int size, String label, String toolTip, String format) {
            this.valueDef = valueDef;
            this.size = size;
            this.label = label;
            this.toolTip = toolTip;
            this.format = format;
        }

        public FieldData(Config.ValueDef<Integer> valueDef, int size, String label, String toolTip, String format,
                int minValue, int maxValue, int defaultValue) {
            this(valueDef, size, label, toolTip, format);
            this.minIntValue = minValue;
            this.maxIntValue = maxValue;
            this.defaultIntValue = defaultValue;
        }

        public FieldData(Config.ValueDef<Double> valueDef, int size, String label, String toolTip, String format,
                double minValue, double maxValue, double defaultValue) {
            this(valueDef, size, label, toolTip, format);
            this.minDoubleValue = minValue;
            this.maxDoubleValue = maxValue;
            this.defaultDoubleValue = defaultValue;
        }

        public FieldData(Config.ValueDef<Float> valueDef, int size, String label, String toolTip, String format,
                float minValue, float maxValue, float defaultValue) {
            // Float values are widened into the double fields, so Float and Double rows are
            // formatted the same way.
            this(valueDef, size, label, toolTip, format);
            this.minDoubleValue = minValue;
            this.maxDoubleValue = maxValue;
            this.defaultDoubleValue = defaultValue;
        }

    }

}
