package de.priritor.emsc;

/**
 * Receives the server's replies to voucher dialogs sent with EMS.sendVoucherDialog, once
 * registered with EMS.registerVoucherMgr.
 */
public interface VoucherMgr
{
	void receive_reply(String data);
}
