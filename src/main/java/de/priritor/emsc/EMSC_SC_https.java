package de.priritor.emsc;

import de.priritor.ems.Connection;

/**
 * The http transport over TLS: the same POST uplink and GET downlink as EMSC_SC_http, each on a
 * connection that WebConnection wraps in TLS (protocol "https", through a proxy by CONNECT).
 */
public class EMSC_SC_https extends EMSC_SC_http {

	public EMSC_SC_https(final EMS pems, final Connection pc, final String ptest_server) {
		super(pems,pc,ptest_server);
	}

	@Override
	public String getProtoName(){
		return "https";
	}

}
