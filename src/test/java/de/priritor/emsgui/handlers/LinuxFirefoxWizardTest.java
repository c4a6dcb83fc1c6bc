package de.priritor.emsgui.handlers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.priritor.emsgui.handlers.impl.LinuxFirefoxAppHandler;
import de.priritor.emsgui.wizard.ProxyPortsConfig;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LinuxFirefoxWizardTest {

	@TempDir
	Path home;

	@Test
	void configureWritesProxyPortsAndRestoreBringsBackPrefs() throws Exception {
		Path ff = home.resolve(".mozilla/firefox");
		Path prefs = ff.resolve("abcd1234.default/prefs.js");
		Files.createDirectories(prefs.getParent());
		Files.write(ff.resolve("profiles.ini"), "[Profile0]\nName=default\nIsRelative=1\nPath=abcd1234.default\n".getBytes(StandardCharsets.UTF_8));
		String original = "user_pref(\"browser.startup.homepage\", \"about:blank\");\n";
		Files.write(prefs, original.getBytes(StandardCharsets.UTF_8));

		// the handler classes read user.home once, when they are first used
		String oldHome = System.getProperty("user.home");
		System.setProperty("user.home", home.toString());
		try {
			// the calls NewWizPanel makes for a checked box, configure then restore
			AppHandler h = new LinuxFirefoxAppHandler();
			assertTrue(h.isInstalled());
			assertFalse(h.checkForPreviousConfig());
			h.configure(new ProxyPortsConfig(8118, 1090));
			String written = new String(Files.readAllBytes(prefs), StandardCharsets.UTF_8);
			assertTrue(written.contains("user_pref(\"network.proxy.http\", \"127.0.0.1\");user_pref(\"network.proxy.http_port\", 8118);"), written);
			assertTrue(written.contains("user_pref(\"network.proxy.socks_port\", 1090);"), written);

			assertTrue(h.checkForPreviousConfig());
			h.restore();
			assertEquals(original, new String(Files.readAllBytes(prefs), StandardCharsets.UTF_8));
			assertFalse(h.checkForPreviousConfig());
		} finally {
			System.setProperty("user.home", oldHome);
		}
	}
}
