package de.priritor.ems;

public interface
CoDec
{
	public void
	setTXDisguiser(Disguiser d);

	public void
	clearTX();

	public void
	setRXDisguiser(Disguiser d);

	public void
	clearRX();

	public boolean
	badState();

	public int
	Server_encode(byte[] dst, Frame f);

	public Frame
	Server_decode(byte[] src);

	public Frame
	Server_decode(byte[] src, int len);

	public int
	Client_encode(byte[] dst, Frame f);

	public Frame
	Client_decode(byte[] src);

	public Frame
	Client_decode(byte[] src, int len);
}
