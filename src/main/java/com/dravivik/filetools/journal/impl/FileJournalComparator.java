/*
 * Decides whether a file's current journal entry differs from its previously recorded one, and
 * renders that decision as text. compareEntry returns one of the REASON_* codes by testing the
 * properties in a fixed order, and the three flags set through the setters decide how far that
 * chain goes. getReasonString turns a code back into a line showing the new and old values, using
 * FileJournalUtil to format types, timestamps and checksums.
 */
package com.dravivik.filetools.journal.impl;

import com.dravivik.filetools.journal.FileJournalEntry;

import java.text.DateFormat;
import java.util.Arrays;

public class FileJournalComparator {

	public static final int REASON_NONE = 0;
	public static final int REASON_NEW = 1;
	public static final int REASON_LENGTH = 2;
	public static final int REASON_EXISTING = 3;
	public static final int REASON_TYPE = 4;
	public static final int REASON_LAST_MODIFIED = 5;
	public static final int REASON_MD5_CHECKSUM = 6;

	private boolean sizeOnly;
	private boolean sumOnly;
	private boolean checksum;

	/**
	 * Returns the first difference found, checking existence, then type, then length; temp must
	 * not be null, and old == null means the file is new. For example, with sizeOnly set, two
	 * entries of equal length but different modification times give REASON_NONE.
	 */
	public int compareEntry(FileJournalEntry temp, FileJournalEntry old) {
		if (old == null) return REASON_NEW;
		if (temp.isExisting() != old.isExisting()) return REASON_EXISTING;
		if (temp.getType() != old.getType()) return REASON_TYPE;
		if (temp.getLength() != old.getLength()) return REASON_LENGTH;
		if (sizeOnly) return REASON_NONE;
		boolean lastmod = temp.getLastModified() != old.getLastModified();
		// Without sumOnly, a changed modification time is reported directly; with sumOnly it only
		// triggers the checksum comparison below, so a touched file with unchanged content gives
		// REASON_NONE.
		if (lastmod && !sumOnly) return REASON_LAST_MODIFIED;
		// checksum forces a comparison even when the times match. Two missing sums count as equal,
		// and exactly one missing sum counts as a change.
		if (checksum || (lastmod && sumOnly)) {
			byte[] newMd5 = temp.getMd5Checksum();
			byte[] oldMd5 = old.getMd5Checksum();
			if (newMd5 == null) {
				if (oldMd5 != null) return REASON_MD5_CHECKSUM;
			}
			else {
				if (oldMd5 == null) return REASON_MD5_CHECKSUM;
				if (!Arrays.equals(newMd5, oldMd5)) return REASON_MD5_CHECKSUM;
			}
		}
		return REASON_NONE;
	}

	public String getReasonString(int reason, FileJournalEntry temp, FileJournalEntry old) {
		return getReasonString(reason, temp, old, null);
	}
	
	/**
	 * Missing entries print as "null" through string concatenation. Times print as raw
	 * milliseconds when format is null, and an unknown code such as 9 yields "#9".
	 */
	public String getReasonString(int reason, FileJournalEntry temp, FileJournalEntry old, DateFormat format) {
		switch (reason) {
			case REASON_NONE: return "NONE";
			case REASON_NEW: return "NEW";
			case REASON_EXISTING: {
				Boolean newExisting = temp == null ? null : (temp.isExisting() ? Boolean.TRUE : Boolean.FALSE);
				Boolean oldExisting = old == null ? null : (old.isExisting() ? Boolean.TRUE : Boolean.FALSE);
				return "EXISTING " + newExisting + " != " + oldExisting;
			}
			case REASON_LENGTH: {
				String newLength = temp == null ? null : Long.toString(temp.getLength());
				String oldLength = old == null ? null : Long.toString(old.getLength());
				return "LENGTH " + newLength + " != " + oldLength;
			}
			case REASON_TYPE: {
				String newType = temp == null ? null : FileJournalUtil.formatType(temp.getType());
				String oldType = old == null ? null : FileJournalUtil.formatType(old.getType());
				return "TYPE " + newType + " != " + oldType;
			}
			case REASON_LAST_MODIFIED: {
				String newMod = null;
				if (temp != null) {
					long lastMod = temp.getLastModified();
					if (format == null) newMod = String.valueOf(lastMod);
					else newMod = FileJournalUtil.formatTimestamp(lastMod, format);
				}
				String oldMod = null;
				if (old != null) {
					long lastMod = old.getLastModified();
					if (format == null) oldMod = String.valueOf(lastMod);
					else oldMod = FileJournalUtil.formatTimestamp(lastMod, format);
				}
				return "LAST_MODIFIED " + newMod + " != " + oldMod;
			}
			case REASON_MD5_CHECKSUM: {
				String newChk = null;
				if (temp != null) {
					byte[] md5 = temp.getMd5Checksum();
					if (md5 != null) {
						// Each byte becomes two hex characters, so a 16-byte sum gives a
						// 32-character string.
						char[] chars = new char[md5.length * 2];
						FileJournalUtil.formatHex(md5, chars, 0);
						newChk = new String(chars);
					}
				}
				String oldChk = null;
				if (old != null) {
					byte[] md5 = old.getMd5Checksum();
					if (md5 != null) {
						char[] chars = new char[md5.length * 2];
						FileJournalUtil.formatHex(md5, chars, 0);
						oldChk = new String(chars);
					}
				}
				return "MD5_CHECKSUM " + newChk + " != " + oldChk;
			}
			default: {
				return "#" + reason;
			}
		}
	}

	public boolean isSizeOnly() {
		return sizeOnly;
	}

	public void setSizeOnly(boolean sizeOnly) {
		this.sizeOnly = sizeOnly;
	}

	public boolean isSumOnly() {
		return sumOnly;
	}

	public void setSumOnly(boolean sumOnly) {
		this.sumOnly = sumOnly;
	}

	public boolean isChecksum() {
		return checksum;
	}

	public void setChecksum(boolean checksum) {
		this.checksum = checksum;
	}

}
