package org.dalreza.common.file;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File utilities.
 */
public class FileUtility {

	private static final FileUtility instance = new FileUtility();

	private FileUtility() {
	}

	public static FileUtility getInstance() {
		return instance;
	}

	/**
	 * Writes the whole stream into the file, replacing its content. Both streams are closed at
	 * the end.
	 */
	public void writeStreamToFile(File file, InputStream inputStream) throws IOException {
		byte[] buffer = new byte[8192];
		int read = 0;
		try (InputStream in = inputStream; OutputStream out = new FileOutputStream(file)) {
			while ((read = in.read(buffer)) > 0) {
				out.write(buffer, 0, read);
			}
		}
	}
}
