/*
 * Static text helpers for journal output. They render checksums as lowercase hex, format
 * timestamps and the NO_DATE marker, and build one-line descriptions of entries and their change
 * kind. They also quote paths, escaping double quotes.
 */
package com.dravivik.filetools.journal.impl;

import com.dravivik.filetools.journal.FileJournalEntry;

import java.text.DateFormat;
import java.util.Date;

public class FileJournalUtil {

	private static final String HEX_STRING = "0123456789abcdef";
	private static final char[] HEX_CHARS = HEX_STRING.toCharArray();

	private FileJournalUtil() {
	}

	/**
	 * dst must have room for 2 * sum.length characters starting at idx.
	 */
	public static void formatHex(byte[] sum, char[] dst, int idx) {
		int len = sum.length;
		for (int i = 0; i < len; i++) {
			byte b = sum[i];
			// The mask removes sign extension from the promoted byte; for example, byte 0xA3 (-93)
			// writes 'a' then '3'.
			dst[idx++] = HEX_CHARS[(b & 0xF0) >> 4];
			dst[idx++] = HEX_CHARS[b & 0x0F];
		}
	}

	public static String formatTimestamp(Date date, DateFormat format) {
		// With no format, the result is Date.toString.
		if (date == null) return "unspecified";
		if (format == null) return String.valueOf(date);
		return format.format(date);
	}

	public static String formatTimestamp(long millis, DateFormat format) {
		// The NO_DATE marker maps to null, so it prints as "unspecified" rather than as a date.
		Date date = (millis == FileJournalEntry.NO_DATE) ? null : new Date(millis);
		return formatTimestamp(date, format);
	}

	public static String formatEntry(FileJournalEntry entry, FileJournalEntry old) {
		return formatEntry(entry, old, false, false, null);
	}

	/**
	 * The line is built as an optional timestamp, an action, a type label, an optional checksum
	 * and the path, for example "Update File: MD5#<hex> /a/b".
	 */
	public static String formatEntry(FileJournalEntry entry, FileJournalEntry old,
	boolean includeChecksum, boolean includeTimestamp, DateFormat dateFormat) {
		StringBuffer sb = new StringBuffer();
		if (includeTimestamp) {
			sb.append(formatTimestamp(entry.getTimestamp(), dateFormat));
			sb.append(" ");
		}
		if (entry.isExisting()) {
			// An entry that exists counts as an Update only if the old entry also existed;
			// otherwise, including when old is null, it is an Insert.
			if (old != null && old.isExisting()) sb.append("Update ");
			else sb.append("Insert ");
		}
		else {
			sb.append("Delete ");
		}
		switch (entry.getType()) {
			case FileJournalEntry.TYPE_FILE: sb.append("File: "); break;
			case FileJournalEntry.TYPE_DIR: sb.append("Directory: "); break;
			case FileJournalEntry.TYPE_LINK: sb.append("SymLink: "); break;
			default: sb.append("Other#").append(entry.getType()).append(": ");
		}
		if (includeChecksum) {
			byte[] md5checksum = entry.getMd5Checksum();
			if (md5checksum != null) {
				int len = md5checksum.length;
				char chars[] = new char[len * 2];
				formatHex(md5checksum, chars, 0);
				sb.append("MD5#").append(new String(chars)).append(" ");
			}
		}
		String path = entry.getPath();
		if (path != null) sb.append(path);
		if (entry.isSymbolicLink()) sb.append(" -> ").append(entry.getLinkTarget());
		return sb.toString();
	}

	public static String formatEntry(FileJournalEntry entry, boolean includeType) {
		StringBuffer sb = new StringBuffer();
		if (includeType) {
			switch (entry.getType()) {
				case FileJournalEntry.TYPE_FILE: sb.append("File: "); break;
				case FileJournalEntry.TYPE_DIR: sb.append("Directory: "); break;
				case FileJournalEntry.TYPE_LINK: sb.append("SymLink: "); break;
				default: sb.append("Other#").append(entry.getType()).append(": ");
			}
		}
		String path = entry.getPath();
		if (path != null) sb.append(path);
		return sb.toString();
	}

	public static String formatType(byte type) {
		switch (type) {
			case FileJournalEntry.TYPE_FILE: return "File";
			case FileJournalEntry.TYPE_DIR: return "Directory";
			case FileJournalEntry.TYPE_LINK: return "SymLink";
			default: return "Other#" + type;
		}
	}

	/**
	 * Each double quote is replaced by a backslash and a quote, and the result is wrapped in
	 * quotes; for example, a"b becomes "a\"b".
	 */
	public static String formatEscapePath(String path) {
		int from = 0, x;
		while ((x = path.indexOf('"', from)) >= 0) {
			path = path.substring(0, x) + "\\\"" + path.substring(x + 1);
			// Skipping two characters moves past the inserted pair, so the same quote is not found
			// again.
			from = x + 2;
		}
		return "\"" + path + "\"";
	}

}
