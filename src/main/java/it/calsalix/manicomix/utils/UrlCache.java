/*
 * Stores text bodies as files in the app cache directory, one file per URL named after
 * url.hashCode(), so URLs with equal hash codes share a file. init(Context) must run on the
 * singleton before load, save or contains, because those methods dereference the context or
 * directory it sets.
 */
package it.calsalix.manicomix.utils;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;

public class UrlCache extends Cache<String> {
	private final String TAG = "UrlCache";
	private File cacheDir;
	private Context context;
	private static UrlCache instance = null;

	private UrlCache() {

	}

	public static UrlCache getInstance() {
		if (instance == null)
			instance = new UrlCache();
		return instance;
	}

	/**
	 * Returns this, so setup can chain as getInstance().init(context).
	 */
	public UrlCache init(Context context) {
		this.context = context;

		this.cacheDir = this.context.getCacheDir();

		return this;
	}

	@Override
	public String load(String url) {
		// Lines are joined without their line breaks. A missing or unreadable file is logged and
		// yields whatever was read before the failure, or "" if nothing was read.
		String filename = "" + url.hashCode();
		File f = new File(context.getCacheDir(), filename);
		StringBuilder sb = new StringBuilder();
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(
					new FileInputStream(f)));
			String x = "";
			x = reader.readLine();
			while (x != null) {
				sb.append(x);
				x = reader.readLine();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return sb.toString();

	}

	@Override
	public void save(String url, String content,
			final CacheEvents<String> cacheEvents) {
		// Null content writes nothing, and the callback is never invoked in either case.
		if (content != null) {
			String filename = "" + url.hashCode();
			File f = new File(context.getCacheDir(), filename);
			Writer output;
			try {
				output = new BufferedWriter(new FileWriter(f));
				output.write(content);
				output.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	@Override
	public boolean contains(String url) {
		String filename = "" + url.hashCode();
		File f = new File(cacheDir, filename);
		return f.exists();
	}

	@Override
	public void clear() {

	}
}
