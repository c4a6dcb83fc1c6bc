package de.priritor.ems;

/**
 * Forwarding of RTP (SIP media) between the tunnel and local UDP ports.
 */
public class RTPForwarder {

	/**
	 * Housekeeping of the RTP forwarders, called from the connection's periodic timer.
	 * <p>
	 * This end opens no RTP forwarder: SIPPort.receiveRTPCONNECT ignores the RTPCONNECT frame and
	 * RTP frames are not taken up, so there is nothing to expire.
	 */
	public static void periodic(long now) {
	}
}
