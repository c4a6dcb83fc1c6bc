/*
 * Builds the proxy tab of the configuration window. It holds a scrollable grid for the HTTP proxy
 * (host, port, user, password, domain, type, authentication, user agent, extra headers) plus a
 * wizard button, and below it a smaller panel for the FTP proxy host and port. Every field is
 * bound to a key of emsgui.ems.newConfig. updateConfig, refresh and validateInput pass each call
 * on to those fields. The wizard button disables the window's buttons and starts a Wizard on the
 * same newConfig; when that wizard window closes, closing reloads the fields and enables the
 * buttons again.
 */
package de.priritor.emsgui;

import de.priritor.emsc.Config;
import de.priritor.emsc.lang.Xlate;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

/**
  I/O Configuration: proxy server and UserAgent
*/

public class ConfProxy extends JPanel implements Closing, BringToFront {

  EMSGUI emsgui;
  Box box;
  Insets insets;
  ConfTextField ctf_ph;
  ConfTextField ctf_pp;
  ConfTextField ctf_pun;
  ConfPasswordField ctf_ppw;
  ConfTextField ctf_pdo;
  ConfTextField ctf_bt;
  ConfTextFieldMap ctf_hdr;
  ConfChooser<String> ctf_pt;
  ConfChooser<String> ctf_pa;
  ConfTextField ctf_fph;
  ConfTextField ctf_fpp;

  JButton b_help2;
  /**
   * Holds the wizard started last, so closing can tell that window apart from any other window
   * that reports closing.
   */
  Wizard wizardwindow;

  /**
   * Validators differ only in the five boolean flags passed to InputValidatorText; iv_text2 is
   * shared by the proxy host, domain and FTP host fields, and iv_num2 by both port fields.
   */
  InputValidatorText iv_text;
  InputValidatorText iv_text2;
  InputValidatorText iv_bt;
  InputValidatorText iv_textuser;
  InputValidatorText iv_textpass;
  InputValidatorText iv_num;
  InputValidatorText iv_num2;
  ConfWindow parent;

  public ConfProxy(EMSGUI emsgui, ConfWindow parent) {
    this.emsgui = emsgui;
    this.parent = parent;
    setLayout(new BorderLayout());
    iv_text = new InputValidatorText(true, true, true, false, true);
    iv_text2 = new InputValidatorText(true, true, true, false, false);
    iv_bt = new InputValidatorText(true, true, false, false, false);
    iv_textuser = new InputValidatorText(true, true, false, false, false);
    iv_textpass = new InputValidatorText(false, false, false, false, false);
    iv_num = new InputValidatorText(true, true, true, true, true);
    iv_num2 = new InputValidatorText(true, true, true, true, false);
    // Spacing and the scroll pane size below both go through emsgui.scaler, so the layout follows
    // the GUI's scaling.
    insets = emsgui.scaler.getInsets(3,3,3,3);

    // The vertical box sits at PAGE_START of the BorderLayout, so both panels keep their preferred
    // heights instead of stretching over the whole tab.
    box = Box.createVerticalBox();
    add(box, BorderLayout.PAGE_START);
    GridBagLayout gbl3 = new GridBagLayout();
    JPanel proxypanel = new JPanel(gbl3);

    JScrollPane jsp_proxypanel = new JScrollPane();
    // The HTTP grid scrolls vertically inside a preferred viewport of 550 by 250 scaled units;
    // horizontal scrolling is off, so the fields have to fit the viewport width.
    jsp_proxypanel.setPreferredSize(new Dimension(emsgui.scaler.scale(550),emsgui.scaler.scale(250)));
    jsp_proxypanel.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
    jsp_proxypanel.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    jsp_proxypanel.setBorder(new TitledBorder(Xlate.get("CP_TITLE")));
    jsp_proxypanel.setViewportView(proxypanel);

    // PROXYHOST
    JLabel l_ph = new JLabel(Xlate.get("CP_ADDR"));
    // The grid pattern used for every row: labels go in column 0, aligned to LINE_END so they sit
    // against their field, and fields go in column 1 at the same gridy. Rows 0 to 8 hold host,
    // port, user, password, domain, type, auth, user agent and headers.
    l_ph.setHorizontalAlignment(SwingConstants.TRAILING);
    proxypanel.add(l_ph);
    gbl3.setConstraints(l_ph,
      new GridBagConstraints(0, 0, 1, 1, 0D, 0D,
        GridBagConstraints.LINE_END, GridBagConstraints.NONE, insets, 0, 0)
    );

    ctf_ph = new ConfTextField(
      emsgui.ems.newConfig, Config.PROXYHOST, 40, iv_text2);
    proxypanel.add(ctf_ph);
    // GridBagLayout weights a column by the largest weightx in it, so column 1 gets 0.8 and the
    // button column 0.1. Of, say, 90 extra pixels, 80 go to the field column and 10 to the button
    // column, while the labels' column gets none.
    gbl3.setConstraints(ctf_ph,
      new GridBagConstraints(1, 0, 1, 1, 0.8D, 0D,
        GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, insets, 0, 0)
    );

    // PROXYPORT
    JLabel l_pp = new JLabel(Xlate.get("CP_PORT"));
    l_pp.setHorizontalAlignment(SwingConstants.TRAILING);
    proxypanel.add(l_pp);
    gbl3.setConstraints(l_pp,
      new GridBagConstraints(0, 1, 1, 1, 0D, 0D,
        GridBagConstraints.LINE_END, GridBagConstraints.NONE, insets, 0, 0)
    );

    ctf_pp = new ConfTextField(
      emsgui.ems.newConfig, Config.PROXYPORT, 5, iv_num2);
    proxypanel.add(ctf_pp);
    gbl3.setConstraints(ctf_pp,
      new GridBagConstraints(1, 1, 1, 1, 0D, 0D,
        GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, insets, 0, 0)
    );

    // PROXYUSER
    JLabel l_pun = new JLabel(Xlate.get("CP_USER"));
    l_pun.setHorizontalAlignment(SwingConstants.TRAILING);
    proxypanel.add(l_pun);
    gbl3.setConstraints(l_pun,
      new GridBagConstraints(0, 2, 1, 1, 0D, 0D,
        GridBagConstraints.LINE_END, GridBagConstraints.NONE, insets, 0, 0)
    );

    ctf_pun = new ConfTextField(
      emsgui.ems.newConfig, Config.PROXYUSER, 20, iv_textuser);
    proxypanel.add(ctf_pun);
    gbl3.setConstraints(ctf_pun,
      new GridBagConstraints(1, 2, 1, 1, 0D, 0D,
        GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, insets, 0, 0)
    );

    // PROXYPASS
    JLabel l_ppw = new JLabel(Xlate.get("CP_PASS"));
    l_ppw.setHorizontalAlignment(SwingConstants.TRAILING);
    proxypanel.add(l_ppw);
    gbl3.setConstraints(l_ppw,
      new GridBagConstraints(0, 3, 1, 1, 0D, 0D,
        GridBagConstraints.LINE_END, GridBagConstraints.NONE, insets, 0, 0)
    );

    // Unlike the other fields, ConfPasswordField.updateConfig reports a change only when the typed
    // text differs from the value read at construction or at the last refresh.
    ctf_ppw = new ConfPasswordField( 
      emsgui.ems.newConfig, Config.PROXYPASS, 20, iv_textpass);
    proxypanel.add(ctf_ppw);
    gbl3.setConstraints(ctf_ppw,
      new GridBagConstraints(1, 3, 1, 1, 0D, 0D,
        GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, insets, 0, 0)
    );

    // PROXYDOMAIN
    JLabel l_pdo = new JLabel(Xlate.get("CP_DOMAIN"));
    l_pdo.setHorizontalAlignment(SwingConstants.TRAILING);
    proxypanel.add(l_pdo);
    gbl3.setConstraints(l_pdo,
      new GridBagConstraints(0, 4, 1, 1, 0D, 0D,
        GridBagConstraints.LINE_END, GridBagConstraints.NONE, insets, 0, 0)
    );

    ctf_pdo = new ConfTextField(
      emsgui.ems.newConfig, Config.PROXYDOMAIN, 20, iv_text2);
    proxypanel.add(ctf_pdo);
    gbl3.setConstraints(ctf_pdo,
      new GridBagConstraints(1, 4, 1, 1, 0D, 0D,
        GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, insets, 0, 0)
    );

    // PROXYTYPE
    JLabel l_pt = new JLabel(Xlate.get("CP_TYPE"));
    l_pt.setHorizontalAlignment(SwingConstants.TRAILING);
    proxypanel.add(l_pt);
    gbl3.setConstraints(l_pt,
      new GridBagConstraints(0, 5, 1, 1, 0D, 0D,
        GridBagConstraints.LINE_END, GridBagConstraints.NONE, insets, 0, 0)
    );

    // The untranslated type strings are passed alongside their translated labels in the same
    // order, so an entry added to one array needs a matching entry at the same position in the
    // other.
    String[] proxy_options = {"HTTP/HTTPS", "SOCKSv4", "SOCKSv5"};
    String[] proxy_options_dis = {Xlate.get("CP_TYPE_HTTP"), Xlate.get("CP_TYPE_S4"), Xlate.get("CP_TYPE_S5")};

    ctf_pt = new ConfChooser<> (
      emsgui.ems.newConfig, Config.PROXYTYPE, proxy_options, proxy_options_dis);
    proxypanel.add(ctf_pt);
    gbl3.setConstraints(ctf_pt,
      new GridBagConstraints(1, 5, 1, 1, 0D, 0D,
        GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, insets, 0, 0)
    );

    // PROXYAUTH
    JLabel l_pa = new JLabel(Xlate.get("CP_AUTH"));
    l_pa.setHorizontalAlignment(SwingConstants.TRAILING);
    proxypanel.add(l_pa);
    gbl3.setConstraints(l_pa,
      new GridBagConstraints(0, 6, 1, 1, 0D, 0D,
        GridBagConstraints.LINE_END, GridBagConstraints.NONE, insets, 0, 0)
    );

    // As with the proxy type, the authentication keys and their translated labels are listed in
    // the same order and must stay aligned.
    String keys[] = {
      "any or none", "basic or none", "NTLM or none", "Digest or none" };

    String proxy_auths[] = {
      Xlate.get("CP_AUTH_1"), Xlate.get("CP_AUTH_2"),
      Xlate.get("CP_AUTH_3"), Xlate.get("CP_AUTH_4")
    };

    ctf_pa = new ConfChooser<> (
      emsgui.ems.newConfig,
      Config.PROXYAUTH, keys, proxy_auths
    );

    proxypanel.add(ctf_pa);
    gbl3.setConstraints(ctf_pa,
      new GridBagConstraints(1, 6, 1, 1, 0D, 0D,
        GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, insets, 0, 0)
    );

    // USERAGENT
    JLabel l_bt = new JLabel(Xlate.get("CP_UA"));
    l_bt.setHorizontalAlignment(SwingConstants.TRAILING);
    proxypanel.add(l_bt);
    gbl3.setConstraints(l_bt,
      new GridBagConstraints(0, 7, 1, 1, 0D, 0D,
        GridBagConstraints.LINE_END, GridBagConstraints.NONE, insets, 0, 0)
    );

    ctf_bt = new ConfTextField(
      emsgui.ems.newConfig, Config.USERAGENT, 20, iv_bt);
    proxypanel.add(ctf_bt);
    gbl3.setConstraints(ctf_bt,
      new GridBagConstraints(1, 7, 1, 1, 0D, 0D,
        GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, insets, 0, 0)
    );

    // PROXY HEADERS
    JLabel l_hdr = new JLabel(Xlate.get("CP_HDRS"));
    l_hdr.setHorizontalAlignment(SwingConstants.TRAILING);
    proxypanel.add(l_hdr);
    gbl3.setConstraints(l_hdr,
      new GridBagConstraints(0, 8, 1, 1, 0D, 0D,
        GridBagConstraints.LINE_END, GridBagConstraints.NONE, insets, 0, 0)
    );

    // The headers are edited as multi-line text checked by InputValidatorMultilinePattern, with ":
    // ", the separator used in HTTP header lines, passed to the map field.
    ctf_hdr = new ConfTextFieldMap(
      emsgui.ems.newConfig, Config.HEADER, 3, 20, new InputValidatorMultilinePattern(), ": ");
    proxypanel.add(ctf_hdr);
    gbl3.setConstraints(ctf_hdr,
      new GridBagConstraints(1, 8, 1, 1, 0D, 0D,
        GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, insets, 0, 0)
    );

    b_help2 = new JButton(Xlate.get("CP_WIZARD"));
    proxypanel.add(b_help2);
    // The listener only forwards to runServerWizard2, so the wizard setup stays in one method.
    ActionListener help2Pressed = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        runServerWizard2();
      }
    };

    b_help2.addActionListener(help2Pressed);
    // gridheight 4 makes the button span rows 0 to 3 (host to password) in column 2, centered
    // beside those fields.
    gbl3.setConstraints(b_help2,
      new GridBagConstraints(2, 0, 1, 4, 0.1D, 0D,
        GridBagConstraints.CENTER, GridBagConstraints.NONE, insets, 0, 0)
    );

    box.add(jsp_proxypanel);

    // FTP proxy options

    GridBagLayout gbl4 = new GridBagLayout();
    JPanel proxypanel4 = new JPanel(gbl4);
    proxypanel4.setBorder(new TitledBorder(Xlate.get("CP_FTPP")));

    // FTPPROXYHOST
    JLabel l_fph = new JLabel(Xlate.get("CP_ADDR"));
    l_fph.setHorizontalAlignment(SwingConstants.TRAILING);
    proxypanel4.add(l_fph);
    gbl4.setConstraints(l_fph,
      new GridBagConstraints(0, 0, 1, 1, 0D, 0D,
        GridBagConstraints.LINE_END, GridBagConstraints.NONE, insets, 0, 0)
    );

    ctf_fph = new ConfTextField(
      emsgui.ems.newConfig, Config.FTPPROXY, 40, iv_text2);
    proxypanel4.add(ctf_fph);
    // Here the host field is the only component with nonzero weightx, so column 1 takes all of the
    // FTP panel's extra width.
    gbl4.setConstraints(ctf_fph,
      new GridBagConstraints(1, 0, 1, 1, 0.8D, 0D,
        GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, insets, 0, 0)
    );

    // FTPPROXYPORT
    JLabel l_fpp = new JLabel(Xlate.get("CP_PORT"));
    l_fpp.setHorizontalAlignment(SwingConstants.TRAILING);
    proxypanel4.add(l_fpp);
    gbl4.setConstraints(l_fpp,
      new GridBagConstraints(0, 1, 1, 1, 0D, 0D,
        GridBagConstraints.LINE_END, GridBagConstraints.NONE, insets, 0, 0)
    );

    ctf_fpp = new ConfTextField(
      emsgui.ems.newConfig, Config.FTPPROXYPORT, 5, iv_num2);
    proxypanel4.add(ctf_fpp);
    gbl4.setConstraints(ctf_fpp,
      new GridBagConstraints(1, 1, 1, 1, 0D, 0D,
        GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, insets, 0, 0)
    );

    box.add(proxypanel4);
  }

  /**
   * Disables this tab's wizard button and the parent's wizard, save-and-exit and cancel buttons,
   * so the window cannot be saved or cancelled while the wizard edits the same newConfig. The
   * wizard runs from the proxy stage and ends at the server-finding stage; the buttons come back
   * only through closing.
   */
  void runServerWizard2() {
    setButtons(false);
    wizardwindow = new Wizard(emsgui, this, emsgui.ems.newConfig);
    wizardwindow.setEndStage(Wizard.STAGE_FINDSERVER);
    wizardwindow.start(Wizard.STAGE_PROXY);
  }
  
  /**
   * Switches the local wizard button and the three parent buttons together, so they are always
   * enabled or disabled as a group.
   */
  void setButtons(boolean state) {
    b_help2.setEnabled(state);
    parent.wizardButton.setEnabled(state);
    parent.saveAndExitButton.setEnabled(state);
    parent.cancelButton.setEnabled(state);
  }
  
  /**
   * Receives the window that is closing. Only the wizard started here causes a refresh, which
   * shows the values the wizard wrote into newConfig, and then re-enables the buttons; any other
   * window is ignored.
   */
  public void closing(Window window) {
    if (window == wizardwindow) {
      refresh();
      setButtons(true);
    }
  }

  /**
    Update the config with the content of the entry fields.  
    @return true if anything was changed
  */

  public boolean updateConfig() {
    // Uses |= rather than ||, so every field's updateConfig runs and writes its value even after
    // an earlier one has already reported a change.
    boolean changed = false;
    changed |= ctf_ph.updateConfig();
    changed |= ctf_pp.updateConfig();
    changed |= ctf_pun.updateConfig();
    changed |= ctf_ppw.updateConfig();
    changed |= ctf_pdo.updateConfig();
    changed |= ctf_bt.updateConfig();
    changed |= ctf_hdr.updateConfig();
    changed |= ctf_pt.updateConfig();
    changed |= ctf_pa.updateConfig();
    changed |= ctf_fph.updateConfig();
    changed |= ctf_fpp.updateConfig();
    return changed;
  }

  /**
    Refresh the entry fields from the config.
  */

  public void refresh() {
    ctf_ph.refresh();
    ctf_pp.refresh();
    ctf_pun.refresh();
    ctf_ppw.refresh();
    ctf_pdo.refresh();
    ctf_bt.refresh();
    ctf_hdr.refresh();
    ctf_pt.refresh();
    ctf_pa.refresh();
    ctf_fph.refresh();
    ctf_fpp.refresh();
  }

  public boolean validateInput() {
    // The chain of || stops at the first field that reports a problem, so true means some input is
    // wrong and the later fields are not checked. The FTP fields pass the same CP_ADDR and CP_PORT
    // labels as the HTTP host and port.
    boolean wrong = ctf_ph.validateInput(Xlate.get("CP_ADDR"))
      || ctf_pp.validateInput(Xlate.get("CP_PORT"))
      || ctf_pun.validateInput(Xlate.get("CP_USER"))
      || ctf_ppw.validateInput(Xlate.get("CP_PASS"))
      || ctf_pdo.validateInput(Xlate.get("CP_DOMAIN"))
      || ctf_bt.validateInput(Xlate.get("CP_UA"))
      || ctf_hdr.validateInput(Xlate.get("CP_HDRS"))
      || ctf_fph.validateInput(Xlate.get("CP_ADDR"))
      || ctf_fpp.validateInput(Xlate.get("CP_PORT"));
    return wrong;
  }

  public void bringToFront() {
    // Asks the parent window to select this tab, using the same hook as the other configuration
    // tabs.
    parent.setSelectedPane(this);
  }
}
