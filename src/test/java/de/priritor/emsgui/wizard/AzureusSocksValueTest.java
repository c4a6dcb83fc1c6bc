package de.priritor.emsgui.wizard;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

class AzureusSocksValueTest {

	// The writers keep user.home in statics on first use; a class loader of its own keeps these
	// out of the classes the other wizard tests load under their temp home.
	private static String getSocksvalue2(String writer, String konf) throws Exception {
		try (URLClassLoader cl = new URLClassLoader(new URL[] { Paths.get("target", "classes").toUri().toURL() },
				ClassLoader.getPlatformClassLoader())) {
			return (String) Class.forName("de.priritor.emsgui.wizard." + writer, true, cl)
					.getMethod("getSocksvalue2", String.class).invoke(null, konf);
		}
	}

	@Test
	void dotFormIdIsRewrittenOnLinuxAndWindows() throws Exception {
		// an azureus.config where the ID entry follows a string value ending in "."
		String konf = "d9:Some.Path3:a/.2:ID20:ABCDEFGHIJKLMNOPQRST18:MyTorrents.SplitAti0ee";
		String expected = "i1e2:ID20:ABCDEFGHIJKLMNOPQRST18:MyTorrents.SplitAt";
		assertEquals(expected, getSocksvalue2("LinConfFileWriter_Azureus", konf));
		assertEquals(expected, getSocksvalue2("ConfFileWriter_Azureus", konf));
	}
}
