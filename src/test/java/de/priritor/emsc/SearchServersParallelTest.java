package de.priritor.emsc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.List;

import de.priritor.MyBase64;

import org.junit.jupiter.api.Test;

/**
 * The server search answered from the saved list of found servers (found_servers in the config):
 * a bad entry is dropped, the good ones are read back and stay saved.
 */
class SearchServersParallelTest
{
	@Test
	void aBadCachedEntryIsDroppedAndTheGoodOnesKept() throws Exception
	{
		Config config = new Config();
		List<String> found = config.get(Config.FOUND_SERVERS);
		found.add(MyBase64.byteArrayToBase64(new byte[] { 99 }));
		found.add(saved("s1"));
		found.add(saved("s2"));

		Server[] servers = new SearchServersParallel(null, config, null, null, true).getResults();

		assertNotNull(servers);
		assertEquals(2, servers.length);
		assertEquals("s1", servers[0].getString("name"));
		assertEquals("s2", servers[1].getString("name"));
		assertEquals(List.of(saved("s1"), saved("s2")), found);
	}

	/** A server with only a name, in the form Server.toSaveable writes. */
	static String saved(String name) throws Exception
	{
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bo);
		out.writeByte(Server.SAVE_VERSION);
		out.writeInt(1);
		out.writeUTF("name");
		out.writeByte('S');
		out.writeUTF(name);
		out.flush();
		return MyBase64.byteArrayToBase64(bo.toByteArray());
	}
}
