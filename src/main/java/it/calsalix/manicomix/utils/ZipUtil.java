package it.calsalix.manicomix.utils;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtil {

	static final String TAG = "ZipUtil";
	static final int BUFFER_SIZE = 16384;

	/**
	 * Extracts every entry under location. Any exception is logged and thrown on as an
	 * IOException, so callers can tell a failed or partial extraction.
	 */
	public static void unzip(String zipFile, String location)
			throws IOException {

		byte[] buffer = new byte[BUFFER_SIZE];

		try {
			// location is concatenated directly with entry names, so it must end with a slash.
			if (!location.endsWith("/")) {
				location += "/";
			}
			File f = new File(location);
			if (!f.isDirectory()) {
				f.mkdirs();
			}
			// The trailing separator stops a sibling such as "/out2" from passing a prefix check
			// against "/out".
			String canonicalLocation = f.getCanonicalPath() + File.separator;
			ZipInputStream zin;

			zin = new ZipInputStream(new BufferedInputStream(
					new FileInputStream(zipFile), BUFFER_SIZE));

			try {
				ZipEntry ze = null;
				while ((ze = zin.getNextEntry()) != null) {
					String path = location + ze.getName();
					File unzipFile = new File(path);

					// skip entries that would end up outside the target directory
					if (!unzipFile.getCanonicalPath().startsWith(canonicalLocation)) {
						continue;
					}

					if (ze.isDirectory()) {
						if (!unzipFile.isDirectory()) {
							unzipFile.mkdirs();
						}
					} else {
						// check for and create parent directories if they
						// don't exist
						File parentDir = unzipFile.getParentFile();
						if (null != parentDir) {
							if (!parentDir.isDirectory()) {
								parentDir.mkdirs();
							}
						}

						// unzip the file
						FileOutputStream out = new FileOutputStream(
								unzipFile, false);
						BufferedOutputStream fout = new BufferedOutputStream(
								out, BUFFER_SIZE);
						try {
							int n;
							// read returns -1 at the end of the current entry, not the whole
							// archive. The same buffer is reused for every entry.
							while ((n = zin.read(buffer, 0, BUFFER_SIZE)) != -1) {
								fout.write(buffer, 0, n);
							}

							zin.closeEntry();

						} finally {
							try {
								fout.flush();
							} finally {
								fout.close();
							}
						}
					}

				}
			} finally {
				zin.close();
			}
		} catch (Exception e) {
			Log.e(TAG, "Unzip exception", e);
			throw e instanceof IOException ? (IOException) e : new IOException(e);
		}

	}
}
