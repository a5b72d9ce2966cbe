/*
 * Loads an md5sum listing eagerly in the constructor into an ordered list of Md5Entry objects, one
 * per line. Each line must have a 32-character checksum, a space, an optional second space or '*'
 * marker, and then the path.
 */
package com.dravivik.filetools.md5sum;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.List;

/**
 * Representation of a md5sum checksum file.
 * 
 */
public class Md5File {

	private File file;
	private String charsetName;
	private List entries;

	public Md5File(File file, String charsetName) throws IOException {
		this.file = file;
		this.charsetName = charsetName;
		this.entries = new ArrayList();
		loadMd5File();
	}

	/**
	 * Clearing first means a reload replaces the entries rather than appending to them.
	 */
	protected void loadMd5File() throws IOException {
		entries.clear();
		FileInputStream fis = new FileInputStream(file);
		try {
			InputStreamReader isr = new InputStreamReader(fis, charsetName);
			try {
				BufferedReader reader = new BufferedReader(isr);
				try {
					while (true) {
						String line = reader.readLine();
						if (line == null)
							break;
						loadMd5Entry(line);
					}
				} finally {
					reader.close();
				}
			} finally {
				isr.close();
			}
		} finally {
			fis.close();
		}
	}

	/**
	 * Any line that breaks this format, including a blank line, throws and stops the whole load.
	 * The checksum text itself is not checked to be hexadecimal.
	 */
	protected void loadMd5Entry(String line) throws IOException {
		// the checksum must be exactly 32 characters followed by a space
		int separatorIndex = line.indexOf(' ');
		if (separatorIndex != 32)
			throw new StreamCorruptedException("Invalid md5sum entry: " + line);
		String md5 = line.substring(0, separatorIndex);

		// At least one character must follow the separator.
		if (line.length() < (separatorIndex + 2))
			throw new StreamCorruptedException("Invalid md5sum entry: " + line);

		char marker = line.charAt(separatorIndex + 1);
		// For example, with 32 checksum characters, then " *", then "a.txt", the marker at index
		// 33 moves the split, so the path is "a.txt". With only one space before "a.txt", the path
		// starts at index 33.
		if ((marker == ' ') || (marker == '*'))
			++separatorIndex;
		String path = line.substring(separatorIndex + 1);
		entries.add(new Md5Entry(md5, path));
	}

	public int getEntryCount() {
		return entries.size();
	}

	public Md5Entry getEntryAt(int index) {
		return (Md5Entry) entries.get(index);
	}

	public File getFile() {
		return file;
	}

	/**
	 * Reports print a listing by its file path.
	 */
	public String toString() {
		return file.getPath();
	}
}
