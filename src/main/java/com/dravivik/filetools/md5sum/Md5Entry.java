/*
 * Holds the checksum and file path of one checksum-file line, set once in the constructor and
 * never changed.
 */
package com.dravivik.filetools.md5sum;

/**
 * One line of a md5sum checksum file.
 * 
 */
public class Md5Entry {

	private String checksum;
	private String filePath;

	public Md5Entry(String checksum, String filePath) {
		this.checksum = checksum;
		this.filePath = filePath;
	}

	public String getChecksum() {
		return checksum;
	}

	public String getFilePath() {
		return filePath;
	}
}
