package de.priritor.standin;

import de.priritor.Misc;

/**
 * The billing side of the stand-in: answers the client's voucher dialog (frame 27) as the
 * billing of an unpaid account that redeems nothing and grants no test drive, and is where the
 * answers about client versions belong (named message "cli_ver": the client's own version).
 */
class Billing {

	/**
	 * The reply to one voucher dialog request, in the form VoucherPanel and TryBeforeYouBuy
	 * read: "REPLY USE|INFO|LIST|TESTDRIVE" and the request's lines. Null for an empty request.
	 */
	String voucherDialog(String request) {
		if (request == null)
			return null;
		String[] line = Misc.StringSplit(request, '\n');
		String cmd = line[0].trim();
		StringBuilder sb = new StringBuilder(128);
		if ("USE".equals(cmd)) {
			// USE, user, code: no such voucher, nothing is redeemed
			sb.append("REPLY USE\n");
			sb.append(line.length > 2 ? line[2].trim() : "").append('\n');
			sb.append("ERROR NO_SUCH_VOUCHER");
		} else if ("INFO".equals(cmd)) {
			// INFO, codes: every code is unknown
			sb.append("REPLY INFO");
			for (int i = 1; i < line.length; i++) {
				String code = line[i].trim();
				if (code.length() > 0)
					sb.append('\n').append(code);
			}
		} else if ("LIST".equals(cmd)) {
			// LIST, carnet code: no such carnet
			sb.append("REPLY LIST\n");
			sb.append(line.length > 1 ? line[1].trim() : "").append('\n');
			sb.append("ERROR NO_SUCH_VOUCHER");
		} else if ("TESTDRIVE".equals(cmd)) {
			sb.append("REPLY TESTDRIVE\nREFUSED");
		} else if (line.length >= 2 && cmd.length() > 0) {
			// old style: user, code
			sb.append("REPLY USE\n");
			sb.append(line[1].trim()).append('\n');
			sb.append("ERROR NO_SUCH_VOUCHER");
		} else {
			return null;
		}
		return sb.toString();
	}

	/**
	 * The payload of a "cli_ver" message about the client versions available for a client of
	 * the given version, or null when there is nothing to say. The stand-in has no releases of
	 * its own, so it names the client's version as the current one.
	 */
	byte[] clientVersions(String clientVersion) {
		if (clientVersion == null || clientVersion.trim().length() == 0)
			return null;
		return clientVersion.trim().getBytes(java.nio.charset.StandardCharsets.UTF_8);
	}
}
