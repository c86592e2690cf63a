package com.pelmedex.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers shared by the library.
 */
public class Utils {

	/**
	 * Copies everything left in in to out. Neither stream is closed.
	 */
	public static void copyStream(InputStream in, OutputStream out) throws IOException {
		in.transferTo(out);
	}
}
