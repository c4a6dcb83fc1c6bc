/*
 * Shows the live bandwidth of one direction and lets the user set a limit for it. Measured rates
 * go through setCurrentBandwidth, which smooths them and updates the text, progress bar and
 * monitor. The slider uses a logarithmic scale and feeds updateShouldValue, which shows the chosen
 * limit and reschedules the to_send timer. When that timer fires, timeout sends the pending value
 * to an active connection and stores it in the config, where 0 means no limit. While a connection
 * exists, the profile's limit caps both scales.
 */
package de.priritor.emsgui;

import de.priritor.TimeOutable;
import de.priritor.TimeOuter;
import de.priritor.TimeOuterFactory;
import de.priritor.ems.Connection;
import de.priritor.ems.Profile;
import de.priritor.emsc.Config;
import de.priritor.emsc.lang.Xlate;

import java.awt.Dimension;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class BandwidthPanel extends JPanel implements TimeOutable {

    final static int BW_SLIDING_AVERAGE = 4;
    /**
     * Stands for no limit; a stored or profile value of 0 is mapped to it.
     */
    final static int UNLIMITED_MAX =       4 * 1024 * 1024;
    final static int MIN =                 2400; // At least something...
    final static int BWP_WIDTH =           70; // The minimum width of the value boxes in the panel
    /**
     * realToShown computes LOG_FACT * ln(LOG_OFFS + real - minimum), which keeps the logarithm
     * well above zero at the minimum. For example, 2400 maps to about 990348 and 4194304 maps to
     * about 1525340.
     */
    final static double LOG_FACT =         100000.0;
    final static double LOG_OFFS =         20000.0;
    
    final static String CONF_BW_UPLINK =   "bw_uplink";
    final static String CONF_BW_DOWNLINK = "bw_downlink";
    
    EMSGUI emsgui;
    boolean isUplink = false;
    
    Box hbox;
    Box ibox; // BandwidthMonitor/ProgressBar/Slider
    Box lbox; // Labels/Values
    BandwidthMonitor bm;
    JSlider slider;
    JProgressBar pb;
    JLabel unit;
    JLabel isValue;
    JLabel shouldValue;
    TimeOuter to_send;

    /**
     * Limit waiting for the send timer, already in wire form, where 0 stands for the maximum.
     */
    int valueToBeSent;
    
    /**
     * Upper clamp of the log mapping; updateMaximumValue replaces it with the profile limit while
     * a connection exists.
     */
    int maximum = UNLIMITED_MAX;
    int minimum = MIN;
    double corr = (double) BW_SLIDING_AVERAGE;;
    
    /**
     * Set from the configured unit text; if that text contains "yte", values are shown divided by
     * 8.
     */
    volatile boolean bytes; // If true, display in bytes, not bits
    
    public BandwidthPanel(EMSGUI emsgui, boolean isUplink) {
        this.emsgui = emsgui;
        this.isUplink = isUplink;
        setComponentOrientation(Xlate.getCurrent().getComponentOrientation());
        // Runs before the unit label exists, only to set bytes for the tooltips chosen below; the
        // second call, after the label is created, sets its text.
        set_proper_unit();
        setBorder(new TitledBorder(isUplink ? Xlate.get("BP_UPLINK") : Xlate.get("BP_DOWNLINK")));
        hbox = new Box(BoxLayout.LINE_AXIS);
        hbox.setComponentOrientation(Xlate.getCurrent().getComponentOrientation());
        add(hbox);

        ibox = Box.createVerticalBox();
        ibox.setComponentOrientation(Xlate.getCurrent().getComponentOrientation());
        hbox.add(ibox);
        
        lbox = Box.createVerticalBox();
        lbox.setComponentOrientation(Xlate.getCurrent().getComponentOrientation());
        hbox.add(lbox);
        
        bm = new BandwidthMonitor(emsgui);
        ibox.add(bm);
        
        pb = new JProgressBar(JProgressBar.HORIZONTAL);
        pb.setComponentOrientation(Xlate.getCurrent().getComponentOrientation());
        pb.setMaximum(realToShown(maximum));
        pb.setMinimum(realToShown(minimum));
        pb.setStringPainted(false);
        pb.setToolTipText(Xlate.get("BP_CURR_BW"));
        ibox.add(pb);
        
        slider = new JSlider(JSlider.HORIZONTAL);
        slider.setComponentOrientation(Xlate.getCurrent().getComponentOrientation());
        slider.setPaintTicks(false);
        slider.setPaintLabels(false);
        slider.setMaximum(realToShown(maximum));
        slider.setMinimum(realToShown(minimum));
        slider.setToolTipText(Xlate.get("BP_ADJUST"));
        ibox.add(slider);
        
        // The listener is attached after the slider range is set, so those setters trigger no
        // updates.
        ChangeListener listenerSlider = new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                updateShouldValue(shownToReal(slider.getValue()));
            }
        };
        slider.addChangeListener(listenerSlider);
        
        // to_send must exist before updateShouldValue runs, because each call reschedules it.
        to_send = TimeOuterFactory.create("BandwidthPanel send");
        to_send.init(this);
        to_send.setPrecision(100);
        
        unit = new JLabel();
        set_proper_unit();
        
        isValue = new JLabel(showValue(0));
        isValue.setToolTipText(Xlate.get(bytes ? "BP_CURR_BW_BYTES" : "BP_CURR_BW_BITS"));
        isValue.setHorizontalAlignment(SwingConstants.RIGHT);

        Box isB = new Box(BoxLayout.LINE_AXIS);
        isB.setComponentOrientation(Xlate.getCurrent().getComponentOrientation());
        isB.add(Box.createHorizontalStrut(emsgui.scaler.scale(5)));
        isB.add(Box.createHorizontalGlue());
        isB.add(isValue);
        Dimension d = isB.getSize();
        d.width = emsgui.scaler.scale(BWP_WIDTH);
        isB.setPreferredSize(d);
        
        lbox.add(isB);
        
        unit.setHorizontalAlignment(SwingConstants.RIGHT);
        
        Box unB = new Box(BoxLayout.LINE_AXIS);
        unB.setComponentOrientation(Xlate.getCurrent().getComponentOrientation());
        unB.add(Box.createHorizontalStrut(5));
        unB.add(Box.createHorizontalGlue());
        unB.add(unit);
        d = unB.getSize();
        d.width = emsgui.scaler.scale(BWP_WIDTH);
        unB.setPreferredSize(d);
        
        lbox.add(unB);
        
        shouldValue = new JLabel("");
        shouldValue.setToolTipText(Xlate.get(bytes ? "BP_DES_BW_BYTES" : "BP_DES_BW_BITS"));
        shouldValue.setHorizontalAlignment(SwingConstants.RIGHT);

        Box shB = new Box(BoxLayout.LINE_AXIS);
        shB.setComponentOrientation(Xlate.getCurrent().getComponentOrientation());
        shB.add(Box.createHorizontalStrut(emsgui.scaler.scale(5)));
        shB.add(Box.createHorizontalGlue());
        shB.add(shouldValue);
        d = shB.getSize();
        d.width = emsgui.scaler.scale(BWP_WIDTH);
        shB.setPreferredSize(d);
        
        lbox.add(shB);

        updateIsValue(0);
        
        // The stored limit is both shown and used to place the slider; 0, meaning none, puts the
        // slider at the top of the scale.
        int sv;
        if (isUplink)
            sv = emsgui.ems.newConfig.get(Config.BW_UPLINK, 0);
        else
            sv = emsgui.ems.newConfig.get(Config.BW_DOWNLINK, 0);
        updateShouldValue(sv);
        if (sv==0) {
            sv = UNLIMITED_MAX;
        }
        slider.setValue(realToShown(sv));
    }
    
    private void set_proper_unit() {
        String bwu = emsgui.ems.newConfig.get(Config.BANDWIDTH_UNIT);
        if (bwu!=null && bwu.contains("yte"))
            bytes = true;
        else
            bytes = false;
        if (unit!=null) unit.setText(bwu);
    }

    /**
     * Created on the first sample; index 0 holds the newest value.
     */
    int[] last_bandwidth;
    double[] weight; // bigger weight means lesser previous weight
    
    public void setCurrentBandwidth(int bytespersec) {

        if (last_bandwidth==null) {
            last_bandwidth = new int[BW_SLIDING_AVERAGE];
            weight = new double[BW_SLIDING_AVERAGE];
            double w = 0.5;
            for (int i=0; i<BW_SLIDING_AVERAGE; i++) {
                weight[i] = w;
                w*=0.5;
            }
            // Halving gives 0.5, 0.25, 0.125 and 0.0625; copying the third weight into the last
            // makes them sum to 1, so a steady rate is reported unchanged, e.g. four samples of
            // 1000 average to 1000.
            weight[BW_SLIDING_AVERAGE-1] = weight[BW_SLIDING_AVERAGE-2]; // approximation
        }
        
        // Shifts the history one place toward older entries and drops the oldest; right after
        // creation the zeros pull the average down, so a first sample of 1000 reads as 500.
        for (int i=BW_SLIDING_AVERAGE-2; i>=0; i--)
            last_bandwidth[i+1] = last_bandwidth[i];
        last_bandwidth[0] = bytespersec;
        
        double bw = 0;
        for (int i=0; i<BW_SLIDING_AVERAGE; i++) {
            bw+=weight[i]*(double)last_bandwidth[i];
        }
        int bandwidth = (int) bw;
        
        int bitspersec = bandwidth * 8;
        
        Connection c = emsgui.ems.c;
        if (c != null) {
            Profile p = c.getProfile ();
            if (p!=null) {
                int bw1;
                if (isUplink) bw1 = p.bw_uplink;
                else bw1 = p.bw_downlink;
                
                // A profile limit of 0 means none, and limits at or below MIN are raised to MIN.
                if (bw1 == 0)
                    bw1 = UNLIMITED_MAX;
                if (bw1 <= MIN)
                    bw1 = MIN;
                
                slider.setMaximum(realToShown(bw1));
                
                int sbw = realToShown(bw1);
                pb.setMaximum(sbw);
                
                if (bm != null) {
                    int smin = realToShown(0);
                    int ss = sbw - smin;
                        
                    // The monitor gets the span above the scale's floor; realToShown(0) is the
                    // shown value of minimum.
                    bm.setMaximumBandwidth(sbw - smin);
                }
            }
            
            updateIsValue(bitspersec);
            
        } else {
            updateIsValue(0);
        }
    }
    
    final void updateIsValue(int value) {
        isValue.setText(showValue(value));
        
        // realToShown clamps values above maximum, so the bar and monitor stop at the top while
        // the label still shows the real figure.
        int sval = realToShown(value);
        
        pb.setValue(sval);
        
        if (bm != null) {
            int smin = realToShown(0);
            int ss = sval - smin;
            
            bm.setCurrentBandwidth(ss);
        }
    }
    
    public final void updateShouldValue(int value) {

        // The maximum and unit are refreshed first, so the checks below compare against the
        // current profile limit.
        int max = updateMaximumValue();
        if (value==0)
            value = max;
        // A value within 1% of the maximum counts as the maximum, e.g. with max 4194304, a value
        // of 4160000 scales to 4201600 and snaps to max.
        if (value*1.01>max) value = max; // we're at max => set precisely to the max
        if (value==UNLIMITED_MAX
                // only display "unlimited" if there's no profile or the profile-value is unlimited:
                && (emsgui.ems.profile==null
                || ((isUplink ? emsgui.ems.profile.bw_uplink : emsgui.ems.profile.bw_downlink)==0))) {
            shouldValue.setText(Xlate.get("unlimited"));
        } else {
            shouldValue.setText(showValue(value));
        }
    
        // A limit equal to the maximum is transmitted as 0.
        if (value==max) value=0; // we're at max => transmit precisely 0 for the max
        valueToBeSent=value;
        // timeout reads valueToBeSent when it fires, so only the latest value set before then is
        // sent.
        to_send.reschedule(1000);
    }

    int updateMaximumValue() {
        
        set_proper_unit();
        
        int max = UNLIMITED_MAX;
        if (emsgui.ems.c!=null) {
            Profile p = emsgui.ems.c.getProfile();
            int bw=0;
            if (p!=null) {
                if (isUplink) bw=p.bw_uplink;
                else bw=p.bw_downlink;
            }
            if (bw!=0) max=bw;
            maximum = max;
            if (bm!=null) bm.setMaximumBandwidth(realToShown(max) - realToShown(0));
        }
        
        return max;
    }
    
    /**
     * Truncates to one decimal in units of 1024, e.g. 12800 bits shows "12.5 k", or "1.5 k" in
     * byte mode after dividing by 8.
     */
    final String showValue(int value) {
        if (bytes) value/=8;
        double v = (double)value / 1024;
        int v1 = value / 1024;
        double f = v - v1;
        int i = (int)(v-f);
        f*=10;
        int fi = (int)f;
        return ""+i+"."+fi+" k";
    }

    /**
     * The connection is signalled only while it is active, but the config is updated either way.
     */
    void sendShouldValue(int value) {
        if (emsgui.ems.c!=null && emsgui.ems.c.isActive()) {
            if (isUplink) emsgui.ems.signalBandwidthUplink(value);
            else emsgui.ems.signalBandwidthDownlink(value);
        }
        if (isUplink) emsgui.ems.newConfig.set(Config.BW_UPLINK, value);
        else emsgui.ems.newConfig.set(Config.BW_DOWNLINK, value);
    }
    
    public void sendSetting() {
        // Sends the pending value almost at once instead of after the usual 1000 delay.
        to_send.reschedule(1);
    }
    
    public void timeout(TimeOuter timeouter) {
        if (timeouter==to_send) {
            sendShouldValue(valueToBeSent);
        }
    }
    
    public void reduceBandwidth(int bandwidth) {
        shouldValue.getText();
        int is;
        try{
            is=valueToBeSent;
        }catch(NumberFormatException e){
            is=0;
        }
        // A pending value of 0 means no limit, so any positive
        // bandwidth then lowers the setting.
        if ((is==0 && bandwidth>0)||is>bandwidth) {
            set_proper_unit();
            updateShouldValue(bandwidth);
            // Moving the slider fires its listener, which recomputes the limit from the rounded
            // slider position.
            slider.setValue(realToShown(bandwidth));
        }
    }
    
    // Maps a real bandwidth onto the logarithmic slider scale
    final int realToShown(int real) {
        // Clamping first keeps the log argument at or above LOG_OFFS, so the result is positive.
        if (real<minimum) real=minimum;
        if (real>maximum) real=maximum;
        int shown = (int)(LOG_FACT * Math.log(LOG_OFFS + (real-minimum)));
        if (shown<0) shown=0;
        return shown;
    }
    
    int shownToReal(int shown) {
        // here we do the approximate inverse
        int real = (int)(Math.exp(shown/LOG_FACT)+minimum-LOG_OFFS);
        if (real<minimum) real=minimum;
        // next line is because of rounding errors of the logarithmic mapping
        if (real>maximum*0.99D) real=maximum;
        return real;
    }

    public void bm_start()
    {
        // Re-derives the pending limit from the slider before the monitor is reset in the current
        // unit mode and started.
        updateShouldValue(shownToReal(slider.getValue()));
        
        if(bm != null)
        {
            bm.reset(bytes);
            bm.start();
        }
    }

    public void bm_stop()
    {
        if(bm != null)
        {
            bm.stop();
        }
    }

    public void bm_repaint()
    {
        if(bm != null)
        {
            bm.repaint();
        }
    }


}
