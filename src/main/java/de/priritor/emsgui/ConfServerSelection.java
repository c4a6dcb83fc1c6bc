/*
 * Tab with one preference slider per server criterion found in newConfig. The constructor sets up
 * only the explanation label and an empty grid; start fills the grid and creates the crits and
 * csps lists, so start must run before updateConfig or refresh. Row 0 holds the Require, DontCare
 * and Refuse scale labels above the slider column. Each criterion adds its label in column 0 and
 * its ConfServerPref in column 1 on the next row. The sliders edit the ServerCriterion objects
 * returned by newConfig.get directly.
 */
package de.priritor.emsgui;

import de.priritor.emsc.Config;
import de.priritor.emsc.ServerCriterion;
import de.priritor.emsc.lang.Xlate;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

/**
  Client server selection criteria, one preference slider
  per configured criterion.  
  @see ConfServerPref
  @see ServerCriterion
*/

public class ConfServerSelection extends JPanel implements BringToFront {

  EMSGUI emsgui;
  Insets insets;
  ConfWindow parent;
  GridBagLayout gbl;
  JPanel matrix;
  /**
   * Next free grid row: the scale header takes row 0, so the first criterion lands on row 1.
   */
  int critCount = 0;
  List<ServerCriterion> crits;
  List<ConfServerPref> csps;

  public ConfServerSelection(EMSGUI emsgui, ConfWindow parent) {
    this.emsgui = emsgui;
    this.parent = parent;
    setLayout(new BorderLayout());
    insets = emsgui.scaler.getInsets(3,3,3,3);
    JLabel sse = new JLabel(Xlate.get("server_selection_explanation"));
    add(sse, BorderLayout.PAGE_START);
    gbl = new GridBagLayout();
    matrix = new JPanel(gbl);
  }

  public void start() {
    JPanel jp = new JPanel(new BorderLayout());
    JLabel l = new JLabel(Xlate.get("CSS_Require"), SwingConstants.LEFT);
    jp.add(l, BorderLayout.WEST);
    l = new JLabel(Xlate.get("CSS_DontCare"), SwingConstants.CENTER);
    jp.add(l, BorderLayout.CENTER);
    l = new JLabel(Xlate.get("CSS_Refuse"), SwingConstants.RIGHT);
    jp.add(l, BorderLayout.EAST);
    rightColumn(critCount, jp);
    critCount++;
    crits = new ArrayList<>();
    csps = new ArrayList<>();
    JScrollPane jsp = new JScrollPane();
    jsp.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
    jsp.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    jsp.setViewportView(matrix);
    add(jsp, BorderLayout.CENTER);
    Set<ServerCriterion> sca = emsgui.ems.newConfig.get(Config.SERVER_CRITERION);
    // Rows follow the Set's iteration order, so the order of the sliders depends on the Set.
    for (ServerCriterion sc : sca) addCriterion(sc);
  }

  void addCriterion(ServerCriterion sc) {
    crits.add(sc);
    JLabel label = new JLabel(Xlate.get(sc.name));
    label.setHorizontalAlignment(SwingConstants.LEFT);
    leftColumn(critCount, label);
    ConfServerPref csp = new ConfServerPref(emsgui, sc);
    // Each slider is started before it is added, so it already shows its criterion's value and
    // listens for changes.
    csp.start();
    csps.add(csp);
    rightColumn(critCount, csp);
    critCount++;
  }

  void leftColumn(int row, Component what) {
    matrix.add(what);
    gbl.setConstraints(what,
      new GridBagConstraints(0, row, 1, 1, 0D, 0D,
        GridBagConstraints.LINE_END, GridBagConstraints.NONE, insets, 0, 0)
    );
  }

  /**
   * weightx 1 gives column 1 all the extra width, so the sliders and the scale header stretch
   * together and the header labels stay over the slider ends.
   */
  void rightColumn(int row, Component what) {
    matrix.add(what);
    gbl.setConstraints(what,
      new GridBagConstraints(1, row, 1, 1, 1D, 0D,
        GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, insets, 0, 0)
    );
  }

  /**
   * Every slider is asked in turn and a single true makes the result true; the sliders have
   * already written their values, so this only reports whether any differs from its starting
   * value.
   */
  public boolean updateConfig() {
    boolean changed = false;
    for (int i = 0; i < csps.size(); i++) {
      ConfServerPref csp = csps.get(i);
      changed |= csp.updateConfig();
    }
    return changed;
  }

  public void refresh() {
    for (int i = 0; i < csps.size(); i++) {
      ConfServerPref csp = csps.get(i);
      csp.refresh();
    }
  }

  public boolean validateInput() {
    // Always reports no wrong input: sliders snapped to 0 to 10 cannot hold a value out of range.
    return false;
  }

  public void bringToFront() {
    parent.setSelectedPane(this);
  }
}
