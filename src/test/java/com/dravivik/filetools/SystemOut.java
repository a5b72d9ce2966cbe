/*
 * Redirects System.out into a UTF-8 buffer while the call runs, puts the previous stream back even
 * if the call throws, and returns what was printed.
 */
package com.dravivik.filetools;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * Captures what a call prints to System.out.
 */
public class SystemOut {

	public interface Call {
		void run() throws Exception;
	}

	public static String capture(Call call) throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true, "UTF-8"));
		try {
			call.run();
		} finally {
			System.setOut(old);
		}
		return bytes.toString("UTF-8");
	}
}
