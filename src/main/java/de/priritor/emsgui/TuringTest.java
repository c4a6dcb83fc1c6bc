/*
 * Frame that asks the user to type a five-digit number shown in its label, then reports the
 * outcome through a TuringTestListener. The window is placed at a random offset and cannot be
 * closed from its title bar. It shows BUTTONS buttons, one of them OK at a random position and the
 * rest Cancel. OK compares the typed number with the stored one and calls TuringTest_successful or
 * TuringTest_failed; Cancel calls TuringTest_failed. Both then dispose the window.
 */
package de.priritor.emsgui;

import de.priritor.Misc;
import de.priritor.emsc.lang.Xlate;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class TuringTest extends JFrame
{
  // ---------------------------------------------------------------------------
  static final int BUTTONS = 4;
  static final int DIM_WIDTH = 400;
  static final int DIM_HEIGHT = 300;
  
  // ---------------------------------------------------------------------------
  EMSGUI             emsgui;
  
  TuringTestListener ttl;
  
  Box                bbox;
  JTextFieldValidated jtfv_num;
  InputValidatorText iv_num;
  
  int number;
  
  public TuringTest(EMSGUI emsgui,String text,TuringTestListener ttl)
  {
    // create window
    this.emsgui = emsgui;
    this.ttl = ttl;
    
    // Because the close box does nothing, only the buttons end the test, and each button reports
    // to the listener.
    setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
    
    // Both coordinates come from Misc.randomInt, bounded by the scaled window width and height.
    setLocation(Misc.randomInt(emsgui.scaler.scale(DIM_WIDTH)),Misc.randomInt(emsgui.scaler.scale(DIM_HEIGHT)));
    setResizable(false);
    
    JPanel jp = new JPanel(new BorderLayout());
    setContentPane(jp);
    Dimension d = new Dimension(emsgui.scaler.scale(DIM_WIDTH),emsgui.scaler.scale(DIM_HEIGHT));
    jp.setPreferredSize(d);
    jp.setMinimumSize(d);
    jp.setMaximumSize(d);
    
    iv_num = new InputValidatorText(true,true,true,true,true);
    // The number is 10000 plus Misc.randomInt(90000); e.g. a random value of 42 gives 10042.
    number = Misc.randomInt(90000)+10000;
    
    JLabel l = new JLabel(Xlate.get("PESTER_FREERIDERS",""+number));
    jp.add(l,BorderLayout.PAGE_START);
    
    // The field is five columns wide, enough for the number.
    jtfv_num = new JTextFieldValidated("",5,iv_num);
    jtfv_num.setHorizontalAlignment(JTextField.CENTER);
    Font font = emsgui.scaler.getFont("Times New Roman", Font.PLAIN, 36);
    jtfv_num.setFont(font);
    jp.add(jtfv_num,BorderLayout.CENTER);
    
    bbox = new Box(BoxLayout.LINE_AXIS);
    jp.add(bbox,BorderLayout.PAGE_END);
    
    // the OK button is placed at a random position among the cancel buttons
    int pos = Misc.randomInt(BUTTONS);
    // e.g. with pos 2 the row reads Cancel, Cancel, OK, Cancel.
    for(int i=0;i<BUTTONS;i++)
    {
      if(i==pos)
      {
        JButton b_ok = new JButton(Xlate.get("OK"));
        bbox.add(b_ok);
        ActionListener okPressed = new ActionListener() 
        {
          @Override 
          public void actionPerformed(ActionEvent e) { okPressed();}
        };
        b_ok.addActionListener(okPressed);
      }
      else
      {
        JButton b_cancel = new JButton(Xlate.get("Cancel"));
        bbox.add(b_cancel);
        ActionListener cancelPressed = new ActionListener() 
        {
          @Override 
          public void actionPerformed(ActionEvent e) { cancelPressed(); } 
        };
        b_cancel.addActionListener(cancelPressed);
      }
    }
    
    pack();
    setVisible(true);
  } // TuringTest
  
  // ---------------------------------------------------------------------------
  void okPressed()
  {
    // check number
    String text = jtfv_num.getText();
    // Misc.extractInt turns the typed text into an int; any value other than number counts as a
    // failure.
    int num = Misc.extractInt(text);
    if(num==number)
      ttl.TuringTest_successful();
    else
      ttl.TuringTest_failed();
    // close window
    dispose();
  } // okPressed
  
  // ---------------------------------------------------------------------------
  void cancelPressed()
  {
    // Cancel reports a failure whatever has been typed.
    ttl.TuringTest_failed();
    // close window
    dispose();
  } // cancelPressed
}
