package de.priritor.emsc;

import de.priritor.ems.Profile;

/**
 * The front end the engine reports its events to (emsgui.EMSGUI). Texts passed in are already
 * translated.
 */
public interface EMS_Frontend
{
	void connectionStateChanged();

	void serverInfoMayHaveChanged();

	void receivedStop(String message);

	void receivedUserMessage(String message);

	void userMessage(String message);

	void receivedErrorMessage(String message);

	void latestClientVersion(String version);

	void receivedProfile(Profile p);

	void connectionFailed();

	void reduceUplinkBandwidth(int bw_uplink);
}
