/*
 * Holds an RSA modulus and exponents and turns them into Java Cryptography Architecture keys to
 * encrypt with the public key or decrypt with the private key, using PKCS#1 v1.5 padding in a
 * single block. Keys are built lazily on the first encrypt or decrypt and cached until a setter
 * changes an input they depend on. The modulus and the matching exponent must be set before use.
 * Key or cipher failures are printed rather than thrown, and the caller gets null instead of a
 * result.
 */
package de.priritor;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

public class RSATool
{
	final static String CIPHER_SPEC = "RSA/ECB/PKCS1PADDING";
	final static String KEY_SPEC = "RSA";
	PublicKey public_key;
	PrivateKey private_key;
	BigInteger modulus;
	BigInteger public_exponent;
	BigInteger private_exponent;
	
	public void setModulus(BigInteger modulus)
	{
		this.modulus=modulus;
		// Both cached keys depend on the modulus, so both are dropped and rebuilt from the new
		// value on next use.
		public_key=null;
		private_key=null;
	}
	public void setPublicExponent(BigInteger public_exponent)
	{
		this.public_exponent=public_exponent;
		public_key=null;
	}
	public void setPrivateExponent(BigInteger private_exponent)
	{
		this.private_exponent=private_exponent;
		private_key=null;
	}
	
	private void genPublicKey()
	{
		// A cached key is reused as is; only the setters clear it.
		if (public_key != null)
			return;
		RSAPublicKeySpec keySpec = new RSAPublicKeySpec(modulus, public_exponent);
		try
		{
			KeyFactory fact = KeyFactory.getInstance(KEY_SPEC);
			public_key = fact.generatePublic(keySpec);
		}
		catch (InvalidKeySpecException ex)
		{
			// On failure public_key stays null, which encrypt reports by returning null.
			System.err.println("invalid public key specification");
		}
		catch (NoSuchAlgorithmException ex)
		{
			System.err.println("no such algorithm RSA?!");
		}
	}
	private void genPrivateKey()
	{
		if (private_key != null)
			return;
		RSAPrivateKeySpec keySpec = new RSAPrivateKeySpec(modulus, private_exponent);
		try
		{
			KeyFactory fact = KeyFactory.getInstance(KEY_SPEC);
			private_key = fact.generatePrivate(keySpec);
		}
		catch (InvalidKeySpecException ex)
		{
			ex.printStackTrace();
		}
		catch (NoSuchAlgorithmException ex)
		{
			ex.printStackTrace();
		}
	}
	
	public byte[] encrypt(byte plainData[])
	{
		genPublicKey();
		try
		{
			// A key that could not be built ends the call with null before any cipher is created.
			if (public_key == null)
				return null;
			Cipher cipher = Cipher.getInstance(CIPHER_SPEC);
			cipher.init(Cipher.ENCRYPT_MODE, public_key);
			// With PKCS#1 v1.5 padding, plainData may be at most the modulus length in bytes minus
			// 11.
			return cipher.doFinal(plainData);
		}
		catch (GeneralSecurityException ex)
		{
			ex.printStackTrace();
			return null;
		}
	}
	public byte[] decrypt(byte cipherData[])
	{
		genPrivateKey();
		try
		{
			// Mirrors encrypt: a missing private key or any security failure yields null, not an
			// exception.
			if (private_key == null)
				return null;
			Cipher cipher = Cipher.getInstance(CIPHER_SPEC);
			cipher.init(Cipher.DECRYPT_MODE, private_key);
			return cipher.doFinal(cipherData);
		}
		catch (GeneralSecurityException ex)
		{
			ex.printStackTrace();
			return null;
		}
	}

}
