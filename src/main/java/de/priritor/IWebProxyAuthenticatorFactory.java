package de.priritor;

/**
 * Finds the proxy authenticator of a WebProxy client.
 */
public interface IWebProxyAuthenticatorFactory {
	/**
	 * @param opaque
	 *            the opaque value of a Digest reply, null when the client sent none
	 * @return the authenticator that issued opaque, or a new one
	 */
	IWebProxyAuthenticator getOrGenerateFromOpaqueData(String opaque);
}
