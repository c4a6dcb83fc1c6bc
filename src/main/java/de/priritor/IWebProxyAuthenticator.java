package de.priritor;

/**
 * Proxy authentication state of one client of the local web proxy (WebProxy).
 */
public interface IWebProxyAuthenticator {
	/**
	 * @return true if this request must carry valid Proxy-Authorization
	 */
	boolean authenticationRequired(String method, String obj, String client_ip, String via);

	/**
	 * @param authstring
	 *            the value of the Proxy-Authorization header, e.g. "Basic dXNlcjpwYXNz"
	 * @return true if the credentials are valid
	 */
	boolean authenticationValid(String method, String authstring);

	/**
	 * @return the values of the Proxy-Authenticate headers to send with a 407 reply
	 */
	String[] getAuthenticationRequests();
}
