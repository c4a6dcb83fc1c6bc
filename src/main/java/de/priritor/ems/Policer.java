/*
 * Throttles traffic by turning a byte count into a sleep in milliseconds, separately for the
 * receive and transmit directions. Each direction keeps a sleep factor that calcSleep nudges up
 * while the measured rate exceeds the configured limit and down while it falls below, never under
 * zero. The get and sleep methods then scale that factor by the byte count. Nothing in this class
 * writes RX_rate or TX_rate, so they must be kept current before calcSleep is called for the
 * adjustment to track anything. A limit of zero disables throttling for that direction.
 */
package de.priritor.ems;

import de.priritor.Misc;

/** Limits RX and TX rates by computing sleep times per transferred bytes. */
public abstract class Policer {

    final static int AVG = 8;

    /**
     * Scale of the sleep factors: a factor of 100000 means one millisecond per byte.
     */
    final static long REF_BW = 100000L;
    final static int MAX_SLEEP = 1000; // ms

    public volatile int RX_bytesPerSec, TX_bytesPerSec;
    public volatile int RX_rate, TX_rate;

    /**
     * The locks guard the read-modify-write on the sleep factors, which volatile alone does not
     * make atomic.
     */
    Object RX_currentSleepLock = new Object();
    Object TX_currentSleepLock = new Object();
    volatile int RX_currentSleep; // n/100000 ms/byte
    volatile int TX_currentSleep; // n/100000 ms/byte


    /** Sets both RX and TX to same rate */
    public void setBandwidth(int bytespersec) {
	RX_setBandwidth(bytespersec);
	TX_setBandwidth(bytespersec);
    }

    /** Sets RX to rate */
    public void RX_setBandwidth(int bytespersec) {
	RX_bytesPerSec = bytespersec;
    }
    
    /** Sets TX to rate */
    public void TX_setBandwidth(int bytespersec) {
	TX_bytesPerSec = bytespersec;
    }

    abstract public String getPolicerType();

    /**
     * The stricter direction wins, so a transfer counted against both directions waits for the
     * larger of the two sleeps.
     */
    public int sleep(int bytes) throws InterruptedException {
	int sleep;
	int rxsleep = RX_getSleep(bytes);
	int txsleep = TX_getSleep(bytes);
	sleep = (rxsleep > txsleep) ? rxsleep : txsleep;
	if (sleep <= 0)
	    return 0;
	Thread.sleep(sleep); // may throw InterruptedException
	return sleep;
    }

    public int RX_sleep(int bytes) throws InterruptedException {
	int sleep = RX_getSleep(bytes);
	if (sleep <= 0)
	    return 0;
	Thread.sleep(sleep); // may throw InterruptedException
	return sleep;
    }

    public int TX_sleep(int bytes) throws InterruptedException {
	int sleep = TX_getSleep(bytes);
	if (sleep <= 0)
	    return 0;
	Thread.sleep(sleep); // may throw InterruptedException
	return sleep;
    }

    /**
     * An interrupt ends the sleep early and returns 0; since Thread.sleep clears the interrupt
     * flag when it throws, the caller cannot tell afterwards.
     */
    public int sleepy(int bytes) {
	int s = 0;
	try { s = sleep(bytes); }
	catch (InterruptedException e) {}
	return s;
    }

    public int RX_sleepy(int bytes) {
	int s = 0;
	try { s = RX_sleep(bytes); }
	catch (InterruptedException e) {}
	return s;
    }

    public int TX_sleepy(int bytes) {
	int s = 0;
	try { s = TX_sleep(bytes); }
	catch (InterruptedException e) {}
	return s;
    }


    /** returns the number of milliseconds to wait for bytes */
    public int getSleep(int bytes) {
	int rxsleep = RX_getSleep(bytes);
	int txsleep = TX_getSleep(bytes);
	return (rxsleep > txsleep) ? rxsleep : txsleep;
    }


    /** returns the number of milliseconds to wait for bytes */
    public int RX_getSleep(int bytes) {
	int sleep;
	if (RX_bytesPerSec == 0)
	    return 0;
	synchronized (RX_currentSleepLock) {
	    // Long arithmetic avoids int overflow of factor times bytes; a factor of 200 and 1500
	    // bytes give 200*1500/100000 = 3 ms.
	    sleep = (int)(((long)RX_currentSleep * (long)bytes) / REF_BW);
	}
	// One call never waits more than a second, however large the factor or byte count.
	if (sleep > MAX_SLEEP)
	    sleep = MAX_SLEEP;
	if (sleep < 0)
	    return 0;
	return sleep;
    }


    /** returns the number of milliseconds to wait for bytes */
    public int TX_getSleep(int bytes) {
	int sleep;
	if (TX_bytesPerSec == 0)
	    return 0;
	synchronized (TX_currentSleepLock) {
	    sleep = (int)(((long)TX_currentSleep * (long)bytes) / REF_BW);
	}
	if (sleep > MAX_SLEEP)
	    sleep = MAX_SLEEP;
	if (sleep < 0)
	    return 0;
	return sleep;
    }


    /** adjust the sleep to actual rate */
    protected void calcSleep() {
	RX_calcSleep();
	TX_calcSleep();
    }

    /** adjust the RX sleep to actual rate */
    protected void RX_calcSleep() {

	// Reading the limit once keeps the zero check and the division below on the same value even if
	// it is changed concurrently.
	int bytesPerSec = RX_bytesPerSec;
	if (bytesPerSec == 0) {
	    RX_currentSleep = 0;
	    return;
	}

	int overTheTop = RX_rate - bytesPerSec; // bytes
	int sleep;

	// The step is proportional to the relative overshoot: a limit of 10000 and a rate of 12000
	// give 100000*2000/10000/1000 = 20 added to the factor, while a rate of 8000 would subtract
	// 20.
	sleep = (int) (REF_BW * ((long)overTheTop) /
			((long)bytesPerSec) / 1000L);

	synchronized (RX_currentSleepLock) {
	    RX_currentSleep += sleep;
	    // Clamping keeps a long stretch below the limit from building a negative factor, which
	    // would make the get methods return 0 until enough overshoot pushed it back above zero.
	    if (RX_currentSleep < 0)
		RX_currentSleep = 0;
	}
    }

    
    /** adjust the TX sleep to actual rate */
    protected void TX_calcSleep() {

	int bytesPerSec = TX_bytesPerSec;
	if (bytesPerSec == 0) {
	    TX_currentSleep = 0;
	    return;
	}

	int overTheTop = TX_rate - bytesPerSec; // bytes
	int sleep;

	sleep = (int) (REF_BW * ((long)overTheTop) /
			((long)bytesPerSec) / 1000L);

	synchronized (TX_currentSleepLock) {
	    TX_currentSleep += sleep;
	    if (TX_currentSleep < 0)
		TX_currentSleep = 0;
	}
    }


    public int getRXrate() { return RX_rate; }

    public int getTXrate() { return TX_rate; }


    public int getRate() { return (RX_rate + TX_rate); }


    public String getInfo() {

	StringBuffer sb = new StringBuffer(512);
	String numberformatterUnit = "k";
	int numberformatterDivider = 1024;
	int numberformatterLen = 7;

	sb.append("Policer type:    ");
	sb.append(getPolicerType());
	sb.append('\n');

	sb.append("Desired rate:    ");
	sb.append(Misc.numberformatter(
		    RX_bytesPerSec + TX_bytesPerSec,
		    numberformatterLen,
		    numberformatterUnit,
		    numberformatterDivider,
		    " "));
	sb.append("B/s\n");

	int rate = RX_rate + TX_rate;

	sb.append("Current rate:    ");
	sb.append(Misc.numberformatter(
		    rate,
		    numberformatterLen,
		    numberformatterUnit,
		    numberformatterDivider,
		    " "));
	sb.append("B/s\n");


	sb.append("Desired RX rate: ");
	sb.append(Misc.numberformatter(
		    RX_bytesPerSec,
		    numberformatterLen,
		    numberformatterUnit,
		    numberformatterDivider,
		    " "));
	sb.append("B/s\n");

	sb.append("RX rate:         ");
	sb.append(Misc.numberformatter(
		    RX_rate,
		    numberformatterLen,
		    numberformatterUnit,
		    numberformatterDivider,
		    " "));
	sb.append("B/s");

	// Only an overshoot is reported: a limit of 10000 and a rate of 12000 print 20 % over the top,
	// and a rate at or below the limit adds nothing.
	if (RX_bytesPerSec > 0) {
	    double ott = 100 * ((double)(RX_rate - RX_bytesPerSec)) /
		((double)RX_bytesPerSec);
	    if (ott > 0) {
		sb.append(" (");
		sb.append(Misc.numberformatter(ott, 0, 2));
		sb.append(" % over the top)");
	    }
	}

	sb.append('\n');

	sb.append("Desired TX rate: ");
	sb.append(Misc.numberformatter(
		    TX_bytesPerSec,
		    numberformatterLen,
		    numberformatterUnit,
		    numberformatterDivider,
		    " "));
	sb.append("B/s\n");

	sb.append("TX rate:         ");
	sb.append(Misc.numberformatter(
		    TX_rate,
		    numberformatterLen,
		    numberformatterUnit,
		    numberformatterDivider,
		    " "));
	sb.append("B/s");


	if (TX_bytesPerSec > 0) {
	    double ott = 100 * ((double)(TX_rate - TX_bytesPerSec)) /
		((double)TX_bytesPerSec);
	    if (ott > 0) {
		sb.append(" (");
		sb.append(Misc.numberformatter(ott, 0, 2));
		sb.append(" % over the top)");
	    }
	}

	sb.append('\n');

	// These lines show the raw sleep factors, in units of 1/100000 ms per byte, not an actual
	// sleep time.
	sb.append("Ref RX sleep:  ");
	sb.append(Misc.numberformatter(RX_currentSleep, 7));
	sb.append(" ms (ref bw: ");
	sb.append(Misc.numberformatter(REF_BW, 5, null, true));
	sb.append(")\n");

	sb.append("Ref TX sleep:  ");
	sb.append(Misc.numberformatter(TX_currentSleep, 7));
	sb.append(" ms (ref bw: ");
	sb.append(Misc.numberformatter(REF_BW, 5, null, true));
	sb.append(")\n");

	return sb.toString();
    }
}
