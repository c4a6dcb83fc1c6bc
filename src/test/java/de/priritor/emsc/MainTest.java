package de.priritor.emsc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Main started in a child JVM, as from the jar; the child's home and working folder are a temp folder. */
class MainTest
{
	@TempDir
	Path dir;

	static int freePort() throws IOException
	{
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	Process start(String... args) throws IOException
	{
		List<String> cmd = new ArrayList<String>(Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Djava.awt.headless=true", "-Duser.home=" + dir,
				"-cp", System.getProperty("java.class.path"), Main.class.getName()));
		cmd.addAll(Arrays.asList(args));
		return new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
	}

	/** Runs Main to its end; returns exit code and output. */
	Object[] run(String... args) throws Exception
	{
		Process p = start(args);
		String out = new String(p.getInputStream().readAllBytes());
		assertTrue(p.waitFor(30, TimeUnit.SECONDS));
		return new Object[] { p.exitValue(), out };
	}

	/** Reads the child's output until a line contains want; false when the child ends first. */
	static boolean waitForLine(Process p, String want) throws IOException
	{
		BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
		String line;
		while ((line = r.readLine()) != null) {
			if (line.contains(want)) {
				return true;
			}
		}
		return false;
	}

	@Test
	void helpPrintsUsageAndExits1() throws Exception
	{
		Object[] r = run("--help");
		assertEquals(1, r[0]);
		assertTrue(((String) r[1]).contains("--configfile"), (String) r[1]);
	}

	@Test
	void versionPrintsVersionAndExits0() throws Exception
	{
		Files.writeString(dir.resolve("ems.cfg"), "rcport " + freePort() + "\n");
		Object[] r = run("--version", "--configfile", "ems.cfg");
		assertEquals(0, r[0]);
		assertTrue(((String) r[1]).contains(EMS.getClientVersion()), (String) r[1]);
	}

	@Test
	void badOptionPrintsErrorAndExits2() throws Exception
	{
		Object[] r = run("--no-such-option");
		assertEquals(2, r[0]);
		assertTrue(((String) r[1]).contains("no-such-option"), (String) r[1]);
	}

	@Test
	void noguiTriesConfiguredServer() throws Exception
	{
		Files.writeString(dir.resolve("ems.cfg"), "locale en_US\nrcport " + freePort() + "\nusername someone\nprotocol http\n"
				+ "tunnelhost 127.0.0.1\ntunnelport " + freePort() + "\nproxy " + freePort() + "\nsocks " + freePort() + "\n");
		Process p = start("--nogui", "--configfile", "ems.cfg");
		try {
			assertTrue(waitForLine(p, "Will use server 127.0.0.1"));
		} finally {
			p.destroyForcibly().waitFor(30, TimeUnit.SECONDS);
		}
	}

	@Test
	void exitSavesConfigAndKeepsOldCopy() throws Exception
	{
		String before = "locale en_US\nrcport " + freePort() + "\nusername someone\n";
		Files.writeString(dir.resolve("ems.cfg"), before);
		Process p = start("--nogui", "--configfile", "ems.cfg");
		try {
			// no protocol configured: the engine only logs that and waits
			assertTrue(waitForLine(p, "unknown protocol"));
		} finally {
			p.destroy();
			assertTrue(p.waitFor(30, TimeUnit.SECONDS));
		}
		assertEquals(before, Files.readString(dir.resolve("ems.cfg.OLD")));
		String saved = Files.readString(dir.resolve("ems.cfg"));
		assertTrue(saved.contains("username someone"), saved);
		assertTrue(saved.contains("clid "), saved);
	}
}
