/*
 * Builds the OpenVPN page of the configuration window: a text field for the executable path, a
 * table of excludes, and on Windows also a TAP sleep field and a NAT interface list. Fields and
 * table models are bound to emsgui.ems.newConfig, and updateConfig and refresh pass through to
 * them, skipping the Windows-only parts when they were never created and are still null. Add and
 * Edit open a ConfEditExclude or ConfEditInterface dialog with this panel as its Closing callback.
 * While a dialog is open, its field (eex or eint) is non-null, which disables the buttons. When
 * the dialog closes, closing() writes the result back to the config and runs Main.saveConfigTask.
 */
package de.priritor.emsgui;

import de.priritor.emsc.Config;
import de.priritor.emsc.Main;
import de.priritor.emsc.lang.Xlate;
import de.priritor.utils.OsArchHelper;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumn;

public class ConfOpenVPN extends JPanel implements Closing {
  EMSGUI emsgui;

  GridBagLayout gbl;
  Insets insets;

  ConfTextField ctf_op;
  ConfTextField ctf_sleep;

  ExcludesTableModel ex_tm;
  JTable ex_t;
  JButton ex_add;
  JButton ex_remove;
  JButton ex_edit;
  ConfEditExclude eex;
  /**
   * Row of the exclude being edited, or -1 when the open dialog is adding a new one; closing()
   * uses this to decide whether to append.
   */
  int cee_index;
  /**
   * Two-element exclude array handed to the exclude dialog: a fresh empty one for Add, or the
   * table's entry for Edit.
   */
  String[] ex;

  InterfaceTableModel int_tm;
  JTable int_t;
  JButton int_add;
  JButton int_remove;
  /**
   * Index into ints of the interface being edited; -1 tells _editInterface to append a blank
   * placeholder first.
   */
  int cei_index;
  /**
   * Interface list read from newConfig under OPENVPN_NAT_INTERFACE; the interface dialog and
   * closing() work on it by index.
   */
  List<String> ints;
  ConfEditInterface eint;

  InputValidatorText iv_text3;
  InputValidatorText iv_num2;

  ConfWindow parent;

  public ConfOpenVPN(EMSGUI emsgui, ConfWindow parent) {
    super();
    this.emsgui = emsgui;
    this.parent = parent;

    ints = emsgui.ems.newConfig.get(Config.OPENVPN_NAT_INTERFACE);

    // iv_text3 validates the path field and iv_num2 the TAP sleep field; the 1 and 20 sit in the
    // positions where ConfPOSTSettings passes a minimum and maximum.
    iv_text3 = new InputValidatorText(true, true, false, false, false);
    iv_num2 = new InputValidatorText(true, true, true, false, 1, 20);

    insets = new Insets(3, 3, 3, 3);

    gbl = new GridBagLayout();
    setLayout(gbl);

    GridBagLayout optionsLayout = new GridBagLayout();
    JPanel optionspanel = new JPanel(optionsLayout);
    optionspanel.setBorder(new TitledBorder(Xlate.get("COVPN_TITLE")));

    JLabel l_op = new JLabel(Xlate.get("COVPN_EXEC"));
    l_op.setHorizontalAlignment(SwingConstants.TRAILING);
    optionspanel.add(l_op);
    // row counts grid rows inside optionspanel only, so on Windows the sleep field lands in row 1,
    // under the path.
    int row = 0;
    optionsLayout.setConstraints(
        l_op, new GridBagConstraints(0, row, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_END,
            GridBagConstraints.NONE, insets, 0, 0));
    ctf_op = new ConfTextField(emsgui.ems.newConfig, Config.OPENVPN_PATH, 50, iv_text3);
    optionspanel.add(ctf_op);
    optionsLayout.setConstraints(
        ctf_op, new GridBagConstraints(1, row, 1, 1, 0.8, 0.0, GridBagConstraints.LINE_START,
            GridBagConstraints.HORIZONTAL, insets, 0, 0));
    row++;

    // The TAP sleep option is created only on Windows; elsewhere ctf_sleep stays null and the null
    // checks further down skip it.
    if(OsArchHelper.windows) {
      ctf_sleep = new ConfTextField(emsgui.ems.newConfig, Config.OPENVPN_TAP_SLEEP, 8, iv_num2);
      JLabel ctf_sleep_text = new JLabel(Xlate.get("COVPN_TAP_SLEEP"));
      ctf_sleep_text.setToolTipText(Xlate.get("OpenVPNTAPSleepToolTip"));
      optionspanel.add(ctf_sleep);
      optionspanel.add(ctf_sleep_text);
      optionsLayout.setConstraints(ctf_sleep_text, new GridBagConstraints(0, row, 1, 1, 0.0, 0.0,
          GridBagConstraints.LINE_END, GridBagConstraints.NONE, insets, 0, 0));
      optionsLayout.setConstraints(ctf_sleep, new GridBagConstraints(1, row, 1, 1, 0.2, 0.0,
          GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, insets, 0, 0));
      row++;
    }


    add(optionspanel);
    gbl.setConstraints(
        optionspanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.LINE_END,
            GridBagConstraints.HORIZONTAL, insets, 0, 0));

    // The outer grid puts options at 0, excludes at 1 and, on Windows, interfaces at 2; row is
    // reset because its count from optionspanel has nothing to do with this grid.
    row = 1;
    excludes(row++);
    if(OsArchHelper.windows) {
      interfaces(row++);
    }
  }

  private void excludes(int row) {
    GridBagLayout excludesLayout = new GridBagLayout();
    JPanel excludespanel = new JPanel(excludesLayout);
    excludespanel.setBorder(new TitledBorder(Xlate.get("COVPN_EXCL")));
    add(excludespanel);
    gbl.setConstraints(
        excludespanel, new GridBagConstraints(0, row, 1, 1, 1.0, 1.0, GridBagConstraints.LINE_END,
            GridBagConstraints.BOTH, insets, 0, 0));

    Box buttonbox = Box.createVerticalBox();
    excludespanel.add(buttonbox);
    excludesLayout.setConstraints(
        buttonbox, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.FIRST_LINE_END,
            GridBagConstraints.NONE, insets, 0, 0));

    ex_add = new JButton(Xlate.get("BUTTON_ADD"));
    buttonbox.add(ex_add);
    ActionListener addexPressed = new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        addExclude();
      }
    };
    ex_add.addActionListener(addexPressed);

    ex_remove = new JButton(Xlate.get("BUTTON_REMOVE"));
    buttonbox.add(ex_remove);
    ActionListener removeexPressed = new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        removeExclude();
      }
    };
    ex_remove.addActionListener(removeexPressed);

    ex_edit = new JButton(Xlate.get("BUTTON_EDIT"));
    buttonbox.add(ex_edit);
    ActionListener editexPressed = new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        editExclude();
      }
    };
    ex_edit.addActionListener(editexPressed);

    ex_tm = new ExcludesTableModel(emsgui);
    ex_tm.start();
    ex_t = new JTable(ex_tm);
    ex_t.setColumnSelectionAllowed(false);
    ex_t.setRowSelectionAllowed(true);

    TableColumn column = null;
    // Both exclude columns get a preferred width of 150, so the model must supply at least two
    // columns or getColumn throws.
    column = ex_t.getColumnModel().getColumn(0);
    column.setPreferredWidth(150);
    column = ex_t.getColumnModel().getColumn(1);
    column.setPreferredWidth(150);

    JScrollPane ex_jsp = new JScrollPane(ex_t);
    ex_jsp.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
    ex_jsp.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    excludespanel.add(ex_jsp);
    excludesLayout.setConstraints(
        ex_jsp, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.LINE_END,
            GridBagConstraints.BOTH, insets, 0, 0));

    ListSelectionListener lsl = new ListSelectionListener() {
      @Override
      public void valueChanged(ListSelectionEvent e) {
        ex_setButtons();
      }
    };
    ex_t.getSelectionModel().addListSelectionListener(lsl);

    // Sets the initial button state: with nothing selected, only Add is enabled.
    ex_setButtons();
  }

  /**
   * Edit needs exactly one selected row and Remove at least one, and all three buttons stay off
   * while an exclude dialog is open, so only one can exist at a time. Example: two rows selected
   * and no dialog gives Add and Remove on, Edit off.
   */
  void ex_setButtons() {
    int rows = ex_t.getSelectedRowCount();
    if(rows == 1 && eex == null) {
      ex_edit.setEnabled(true);
    } else {
      ex_edit.setEnabled(false);
    }

    if(rows > 0 && eex == null) {
      ex_remove.setEnabled(true);
    } else {
      ex_remove.setEnabled(false);
    }

    if(eex == null) {
      ex_add.setEnabled(true);
    } else {
      ex_add.setEnabled(false);
    }
  }

  /**
   * A new empty two-slot array with index -1 marks an add; closing() appends the array to the
   * table only in this case.
   */
  void addExclude() {
    ex = new String[2];
    cee_index = -1;
    _editExclude();
  }

  /**
   * Drops the selected rows from the model and saves only when writing the model back to the
   * config reports a change.
   */
  void removeExclude() {
    int[] rows = ex_t.getSelectedRows();
    ex_tm.removeRows(rows);
    if(ex_tm.updateConfig())
      Main.saveConfigTask.run();
  }

  /**
   * With several rows selected, getSelectedRow gives the first, and that row's array goes to the
   * dialog.
   */
  void editExclude() {
    cee_index = ex_t.getSelectedRow();
    ex = ex_tm.getExclude(cee_index);
    _editExclude();
  }

  /**
   * Returns without opening a dialog when ex is null. Otherwise eex is set before ex_setButtons
   * runs, so the buttons are already disabled while the dialog is shown.
   */
  void _editExclude() {
    if(ex == null)
      return;

    eex = new ConfEditExclude(ex, this, emsgui);
    ex_setButtons();
    eex.setVisible(true);
  }

  /**
   * Builds the NAT interface panel like the exclude panel but with only Add and Remove; it is
   * called only on Windows, so int_tm, int_t and the int_ buttons stay null elsewhere.
   */
  private void interfaces(int row) {
    GridBagLayout interfacesLayout = new GridBagLayout();
    JPanel interfacepanel = new JPanel(interfacesLayout);
    interfacepanel.setBorder(new TitledBorder(Xlate.get("COVPN_NATIF")));
    add(interfacepanel);
    gbl.setConstraints(
        interfacepanel, new GridBagConstraints(0, row, 1, 1, 1.0, 1.0, GridBagConstraints.LINE_END,
            GridBagConstraints.BOTH, insets, 0, 0));

    Box buttonbox = Box.createVerticalBox();
    interfacepanel.add(buttonbox);
    interfacesLayout.setConstraints(
        buttonbox, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.FIRST_LINE_END,
            GridBagConstraints.NONE, insets, 0, 0));

    int_add = new JButton(Xlate.get("BUTTON_ADD"));
    buttonbox.add(int_add);
    ActionListener addintPressed = new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        addInterface();
      }
    };
    int_add.addActionListener(addintPressed);

    int_remove = new JButton(Xlate.get("BUTTON_REMOVE"));
    buttonbox.add(int_remove);
    ActionListener removeintPressed = new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        removeInterface();
      }
    };
    int_remove.addActionListener(removeintPressed);

    int_tm = new InterfaceTableModel(emsgui);
    int_tm.start(emsgui.ems.newConfig);
    int_t = new JTable(int_tm);
    int_t.setColumnSelectionAllowed(false);
    int_t.setRowSelectionAllowed(true);

    TableColumn column = null;
    column = int_t.getColumnModel().getColumn(0);
    column.setPreferredWidth(200);

    JScrollPane int_jsp = new JScrollPane(int_t);
    int_jsp.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
    int_jsp.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    interfacepanel.add(int_jsp);
    interfacesLayout.setConstraints(
        int_jsp, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.LINE_END,
            GridBagConstraints.BOTH, insets, 0, 0));

    ListSelectionListener lsl = new ListSelectionListener() {
      @Override
      public void valueChanged(ListSelectionEvent e) {
        int_setButtons();
      }
    };
    int_t.getSelectionModel().addListSelectionListener(lsl);

    int_setButtons();
  }

  /**
   * Remove needs a selection and no open interface dialog; Add needs only that no dialog is open.
   */
  void int_setButtons() {
    int rows = int_t.getSelectedRowCount();

    if(rows > 0 && eint == null) {
      int_remove.setEnabled(true);
    } else {
      int_remove.setEnabled(false);
    }

    if(eint == null) {
      int_add.setEnabled(true);
    } else {
      int_add.setEnabled(false);
    }
  }

  /**
   * An index of -1 makes _editInterface append a blank entry for the dialog to fill.
   */
  void addInterface() {
    cei_index = -1;
    _editInterface();
  }

  void removeInterface() {
    int[] rows = int_t.getSelectedRows();
    int_tm.removeRows(rows);
    if(int_tm.updateConfig())
      Main.saveConfigTask.run();
  }

  void _editInterface() {
    // For an add, a blank string is appended and cei_index points at it; with two entries, the new
    // one gets index 2. If it is still blank when the dialog closes, closing() removes it.
    if(cei_index == -1) {
      ints.add("");
      cei_index = ints.size() - 1;
    }

    eint = new ConfEditInterface(ints, cei_index, this, emsgui);
    int_setButtons();
    eint.setVisible(true);
  }

  /**
   * Tells the closed dialog apart by identity with eex or eint. An accepted exclude dialog appends
   * its array if it was an add, and the config is saved only when updateConfig reports a change; a
   * cancelled one changes nothing. For interfaces, null or blank entries are removed from ints
   * whatever the outcome, the table reloads from newConfig, and the config is saved every time.
   */
  @Override
  public void closing(Window closing) {
    if(closing == eex) {
      if(eex.accepted) {
        if(cee_index < 0) {
          ex = eex.ex;
          ex_tm.addExclude(ex);
        }
        if(ex_tm.updateConfig())
          Main.saveConfigTask.run();
      }
      eex = null;
      ex_setButtons();
    } else if(closing == eint) {
      // i moves on only when nothing was removed, because a removal shifts the next entry into
      // index i.
      for(int i = 0; i < ints.size(); ) {
        String x = ints.get(i);
        if(x == null || x.equals("")) {
          ints.remove(i);
        } else {
          i++;
        }
      }
      int_tm.updateFromConfig(emsgui.ems.newConfig);
      Main.saveConfigTask.run();
      eint = null;
      int_setButtons();
    }
  }

  /**
   * Writes every part back to newConfig; |= does not short-circuit, so each part is updated even
   * after an earlier one reported a change. Returns true if any part changed.
   */
  public boolean updateConfig() {
    boolean changed = false;

    changed |= ctf_op.updateConfig();
    if(ctf_sleep != null) {
      changed |= ctf_sleep.updateConfig();
    }

    changed |= ex_tm.updateConfig();

    if(int_tm != null) {
      changed |= int_tm.updateConfig();
    }

    return changed;
  }

  public void refresh() {
    ctf_op.refresh();
    if(ctf_sleep != null) {
      ctf_sleep.refresh();
    }
    ex_tm.refresh();
    if(int_tm != null) {
      int_tm.refresh();
    }
  }

  /**
   * Returns true when input is wrong. Only the two text fields are checked, and the sleep field
   * only if the path passed, so checking stops at the first failure.
   */
  public boolean validateInput() {
    boolean wrong = ctf_op.validateInput(Xlate.get("COVPN_EXEC"));

    if (!wrong && ctf_sleep != null) {
        wrong = ctf_sleep.validateInput(Xlate.get("COVPN_TAP_SLEEP"));
    }
    return wrong;
  }
}
