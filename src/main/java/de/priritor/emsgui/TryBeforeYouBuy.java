/*
 * Window in which the user picks one of three service levels and asks the server to start or stop
 * a trial of it. The constructor shows the empty, centered frame, and start() must be called
 * afterwards to build the controls and create the timeout timer. A button click sends a TESTDRIVE
 * request from a new thread through the voucher dialog of emsgui.ems, registering this window as
 * voucher manager and arming a 10 second timeout. Either the reply or the timeout unregisters the
 * window, re-enables the button and sets a status text on the Swing event thread. Closing the
 * window disposes it and then notifies the Closing callback.
 */
package de.priritor.emsgui;

import de.priritor.Misc;
import de.priritor.TimeOutable;
import de.priritor.TimeOuter;
import de.priritor.TimeOuterFactory;
import de.priritor.emsc.Config;
import de.priritor.emsc.VoucherMgr;
import de.priritor.emsc.lang.Xlate;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class TryBeforeYouBuy extends JFrame implements VoucherMgr,TimeOutable
{
  // ---------------------------------------------------------------------------
  private static final int TIMEOUT = 10_000; // millis
  
  // ---------------------------------------------------------------------------
  static final int STRUT     = 8;

  /**
   * Names sent to the server; options[i] pairs with descriptions[i], which the combo box shows, so
   * both arrays must keep the same order.
   */
  static final String[] options = {"BasicFreedom","EnhancedFreedom","TotalFreedom"};
  static final String[] descriptions = { Xlate.get("VPTM_TYPE_BASIC"),Xlate.get("VPTM_TYPE_ENHANCED"),Xlate.get("VPTM_TYPE_TOTAL")};
  
  static final int BSTATE_START = 0;
  static final int BSTATE_STOP  = 1;
  // ---------------------------------------------------------------------------
  EMSGUI             emsgui;

  Closing closing;
  
  JPanel             panel;
  Insets             insets      ;
  Box                northbox;
  JPanel           centerpanel;
  GridBagLayout    centerbag;
  Box                southbox;

  JComboBox         jcb_type;
  JButton           b_action;
  /**
   * Holds BSTATE_START or BSTATE_STOP and decides which request a click sends.
   */
  int               buttonState;
  
  TimeOuter          to_timeout;

  JLabel status;

  public TryBeforeYouBuy(EMSGUI _emsgui,Closing closing)
  {
    super(Xlate.get("TBYB_TITLE"));
    emsgui = _emsgui;
    this.closing = closing;
    setResizable(false);
    
    panel = new JPanel(new BorderLayout());
    // The panel is fixed at 400x300 scaled pixels, so pack() sizes the frame around it.
    Dimension d = new Dimension(emsgui.scaler.scale(400),emsgui.scaler.scale(300));
    panel.setPreferredSize(d);
    panel.setMinimumSize(d);
    panel.setMaximumSize(d);
    getContentPane().add(panel);

    // pack() must run before the centering so getSize() returns the final size; e.g. a 400x300
    // frame on a 1920x1080 screen lands at (760, 390).
    pack();
    // center window on screen
    Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
    int w = getSize().width;
    int h = getSize().height;
    int x = (dim.width-w)/2;
    int y = (dim.height-h)/2;
    setLocation(x, y);

    setVisible(true);
    toFront();

    // start() uses these insets for its grid cells, so they must be set before start() is called.
    insets      = emsgui.scaler.getInsets(3, 3, 3, 3);

    addWindowListener(new WindowAdapter()
    {
      @Override
      public void windowClosing(WindowEvent e)
      {
        exit();
      }
    });
  } // TryBeforeYouBuy
  
  // --------------------------------------------------------------------------- 
  void start()
  {
    // initialize components and create the timer
    
    // create the timer
    to_timeout = TimeOuterFactory.create("TryBeforeYouBuy timeout"); 
    // init hands this window to the timer as the TimeOutable, so its timeout method is called when
    // the timer fires.
    to_timeout.init(this);
    
    // Axis 2 is BoxLayout.LINE_AXIS, which lays the children out in a row.
    northbox = new Box(2);
    northbox.add(Box.createHorizontalStrut(emsgui.scaler.scale(STRUT)));
    panel.add(northbox, BorderLayout.PAGE_START);
    
    centerbag = new GridBagLayout();
    centerpanel = new JPanel(centerbag);
    panel.add(centerpanel, BorderLayout.CENTER);
    
    southbox = new Box(2);
    panel.add(southbox, BorderLayout.PAGE_END);
    
    JLabel intro = new JLabel(Xlate.get("TBYB_INTRO"));
    northbox.add(intro);
    
    jcb_type = new JComboBox(descriptions);
    centerpanel.add(jcb_type);
    // The combo box, the button and the status label sit in grid rows 0, 1 and 2 of a single
    // column.
    centerbag.setConstraints(jcb_type, new GridBagConstraints(0, 0, 1, 1, 0.2, 0, GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,insets,0, 0));

    b_action = new JButton("");
    centerpanel.add(b_action);
    centerbag.setConstraints(b_action, new GridBagConstraints(0, 1, 1, 1, 0.2, 0, GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,insets,0, 0));

    ActionListener ae_action = new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        actionButtonClicked();
      }
    };
    b_action.addActionListener(ae_action);
    
    updateActionButton();
    
    status = new JLabel();
    centerpanel.add(status);
    centerbag.setConstraints(status, new GridBagConstraints(0, 2, 1, 1, 0.2, 0, GridBagConstraints.LINE_START,GridBagConstraints.HORIZONTAL,insets,0, 0));
    
  } // start
  
  // ---------------------------------------------------------------------------
  void exit()
  {
    dispose();
    // The callback runs after dispose, and only if a Closing object was passed in.
    if(closing!=null) closing.closing(this);
  }

  // ---------------------------------------------------------------------------
  void actionButtonClicked()
  {
    switch(buttonState)
    {
      case BSTATE_START:startTesting();break;
      case BSTATE_STOP: stopTesting();break;
      default:break;
    }
  } // actionButtonClicked

  // ---------------------------------------------------------------------------
  void updateActionButton()
  {
    // The state is set to BSTATE_START before the switch, so the button always receives the start
    // label here.
    buttonState = BSTATE_START;
    
    switch(buttonState)
    {
      case BSTATE_START:
        b_action.setText(Xlate.get("TBYB_STARTBUTTON"));
        break;
      case BSTATE_STOP:
        b_action.setText(Xlate.get("TBYB_STOPBUTTON"));
        break;
      default:break;
    }
  } // updateActionButton

  // ---------------------------------------------------------------------------
  void startTesting()
  {
    // send start to server
    b_action.setEnabled(false);
    // The request is sent from its own thread so the event thread does not block; the button stays
    // disabled until a reply or the timeout re-enables it.
    Thread t = new Thread(new Runnable() 
    { 
      @Override
      public void run() 
      {
        _startTesting();
      } 
    });
    t.start();
  }

  // ---------------------------------------------------------------------------
  void stopTesting()
  {
    // send stop to server
    b_action.setEnabled(false);
    Thread t = new Thread(new Runnable() 
    { 
      @Override 
      public void run() 
      {
        _stopTesting();
      } 
    });
    t.start();
  }
  
  // ---------------------------------------------------------------------------
  void _startTesting()
  {
    // The request consists of the lines TESTDRIVE, the username from newConfig, the client id from
    // getCLID, START and the option name, each ending in a newline; e.g. combo index 1 adds
    // EnhancedFreedom.
    StringBuilder cmd = new StringBuilder(64);
    cmd.append("TESTDRIVE\n");
    cmd.append(emsgui.ems.newConfig.get(Config.USERNAME));
    cmd.append('\n');
    cmd.append(emsgui.ems.getCLID());
    cmd.append('\n');
    cmd.append("START\n");
    int idx = jcb_type.getSelectedIndex();
    String type = options[idx];
    cmd.append(type);cmd.append('\n');
    send_command(cmd.toString());
  } // _startTesting

  // ---------------------------------------------------------------------------
  void _stopTesting()
  {
    StringBuilder cmd = new StringBuilder(64);
    cmd.append("TESTDRIVE\n");
    cmd.append(emsgui.ems.newConfig.get(Config.USERNAME));
    cmd.append('\n');
    cmd.append(emsgui.ems.getCLID());
    cmd.append('\n');
    // The stop request carries no service level.
    cmd.append("STOP\n");
    send_command(cmd.toString());
  } // _stopTesting

  // ---------------------------------------------------------------------------
  void timeoutOccurred()
  {
    // Unregistering ends the request on timeout, just as receive_reply does when a reply arrives.
    emsgui.ems.unregisterVoucherMgr(this);
    // Swing components are changed only on the event thread.
    SwingUtilities.invokeLater(new Runnable()
    {
      @Override
      public void run()
      {
        b_action.setEnabled(true);
        status.setText(Xlate.get("TBYB_TIMEOUT"));
      }
    });
  } // timeoutOccurred

  // ---------------------------------------------------------------------------
  private void scheduleTimeout()
  {
    // to_timeout stays null until start() has run.
    if(to_timeout==null) return;
    // Arms the timer for TIMEOUT milliseconds, that is 10 seconds.
    to_timeout.reschedule(TIMEOUT);
  }

  private void cancelTimeout()
  {
    if(to_timeout==null) return;
    to_timeout.cancel();
  }
  
  private void send_command(String data)
  {
    // The window is registered and the timer armed before the send, so both are in place by the
    // time a reply can come back.
    emsgui.ems.registerVoucherMgr(this);
    scheduleTimeout();
    emsgui.ems.sendVoucherDialog(data);
  }
  
  @Override
  public void receive_reply(String data) // from other Thread
  {
    // The window is unregistered on the calling thread, and the reply is then handled on the event
    // thread.
    emsgui.ems.unregisterVoucherMgr(this);

    SwingUtilities.invokeLater(new Runnable()
    { 
      @Override 
      public void run() 
      {
        _receive_reply(data);
      }
    });
  } // receive_reply

  // ---------------------------------------------------------------------------
  private void _receive_reply(String data)
  {
    // The timer is cancelled before the reply is parsed, so the timeout text cannot overwrite the
    // reply's status.
    cancelTimeout();
    String[] line = Misc.StringSplit(data, '\n');
    int len = line.length;

    // Only replies whose first line is exactly REPLY TESTDRIVE change the status; other replies,
    // and ones with fewer than two lines, leave the status and the button as they are.
    if("REPLY TESTDRIVE".equals(line[0]))
    {
      if(len < 2) return;
      String statusreply = line[1];
      reply_testdrive(statusreply);
    }
  } // _receive_reply
  
  // ---------------------------------------------------------------------------
  private void reply_testdrive(String statusreply)
  {
    // This method is already called on the event thread; invokeLater queues the update for a later
    // pass of the event loop.
    SwingUtilities.invokeLater(new Runnable()
    { 
      @Override 
      public void run() 
      {
        // Any status line other than OK or REFUSED is shown as an error.
        if("OK".equals(statusreply))
          replyOK();
        else if("REFUSED".equals(statusreply))
          replyREFUSED();
        else
          replyERROR();
      }
    });
  } // reply_testdrive
  
  // ---------------------------------------------------------------------------
  private void replyOK()
  {
    status.setText(Xlate.get("TBYB_CONFIRM"));
    b_action.setEnabled(true);
  }

  private void replyREFUSED()
  {
    status.setText(Xlate.get("TBYB_REFUSED"));
    b_action.setEnabled(true);
  }

  private void replyERROR()
  {
    status.setText(Xlate.get("TBYB_ERROR"));
    b_action.setEnabled(true);
  }
  
  // ---------------------------------------------------------------------------
  @Override
  public void timeout(TimeOuter to)
  {
    // Only this window's own timer triggers the timeout handling.
    if(to == to_timeout) timeoutOccurred();
  }
}
