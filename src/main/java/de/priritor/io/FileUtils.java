package de.priritor.io;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Copying and deleting of directory trees.
 */
public class FileUtils {
	/**
	 * Copy the directory src with all it holds to dst; dst and its subdirectories are created
	 * where missing, files already there are replaced.
	 */
	public static void copyDirectory(File src, File dst) throws IOException {
		if (!src.isDirectory()) {
			throw new IOException("not a directory: " + src);
		}
		if (!dst.isDirectory() && !dst.mkdirs()) {
			throw new IOException("cannot create directory " + dst);
		}
		File[] entries = src.listFiles();
		if (entries == null) {
			throw new IOException("cannot list directory " + src);
		}
		for (File f : entries) {
			File target = new File(dst, f.getName());
			if (f.isDirectory()) {
				copyDirectory(f, target);
			} else {
				Files.copy(f.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
			}
		}
	}

	/**
	 * Delete the directory dir with all it holds.
	 */
	public static void deleteDirectory(File dir) throws IOException {
		File[] entries = dir.listFiles();
		if (entries == null) {
			throw new IOException("cannot list directory " + dir);
		}
		for (File f : entries) {
			// a link to a directory is deleted, not followed
			if (f.isDirectory() && !Files.isSymbolicLink(f.toPath())) {
				deleteDirectory(f);
			} else {
				Files.delete(f.toPath());
			}
		}
		Files.delete(dir.toPath());
	}
}
