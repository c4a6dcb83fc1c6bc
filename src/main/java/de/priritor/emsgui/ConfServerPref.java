/*
 * Slider bound directly to one ServerCriterion's value. start loads the value and then registers
 * the listener, after which each move is written straight into sc.value. updateConfig writes
 * nothing; it only compares sc.value with the value captured in the constructor.
 */
package de.priritor.emsgui;

import de.priritor.emsc.ServerCriterion;
import de.priritor.emsc.lang.Xlate;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/** 
  Slider to edit the client preference for one
  server selection criterion.
  @see ServerCriterion
*/

public class ConfServerPref extends JSlider 
  implements ChangeListener {

  EMSGUI emsgui;
  ServerCriterion sc;
  int origValue;

  public ConfServerPref(EMSGUI emsgui, ServerCriterion sc) {
    this.emsgui = emsgui;
    this.sc = sc;
    setMinimum(0);
    setMaximum(10);
    // The 0 to 10 range is inverted, so 10 is at the left end; with snap to ticks every 1, only
    // whole steps are possible.
    setInverted(true);
    setMajorTickSpacing(5);
    setMinorTickSpacing(1);
    setSnapToTicks(true);
    setPaintTicks(true);
    setToolTipText(Xlate.get("csp_slider_explanation"));
    origValue = sc.value;
  }

  /**
   * refresh runs before addChangeListener, so setting the initial position does not trigger
   * stateChanged.
   */
  public void start() {
    refresh();
    addChangeListener(this);
  }

  public void stateChanged(ChangeEvent e) {
    sc.value = getValue();
  }

  public boolean updateConfig() {
    return(origValue != sc.value);
  }

  public void refresh() {
    setValue(sc.value);
  }
}
