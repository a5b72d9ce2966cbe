/*
 * Holds one journal record about a file system path and converts it to and from a binary form. The
 * record covers type, existence, size, three timestamps, an optional link target and a checksum.
 * write always emits the newest layout, version 1, after its version number. read accepts versions
 * 0 and 1 and fills fields that version 0 lacks with their defaults. Fields are plain mutable
 * state with no validation, and read overwrites every one of them, so one instance can be reused
 * across reads.
 */
package com.dravivik.filetools.journal;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.StreamCorruptedException;

public class FileJournalEntry {
	public static final byte	TYPE_OTHER		= 0;
	public static final byte	TYPE_FILE		= 1;
	public static final byte	TYPE_DIR		= 2;
	public static final byte	TYPE_LINK		= 3;

	/*
	 *  Marker preceding a symbolic link target
	 */
	public static final byte	LINK_TARGET		= -82;
	
	/*
	 * Not a symbolic link
	 */
	public static final byte	NOT_LINK		= 0;

	/*
	 * No length
	 */
	public static final int		NO_LENGTH		= -1;	
	
	/*
	 * No timestamp
	 */
	public static final long	NO_DATE			= Long.MIN_VALUE;

	private static final int	VERSION_0		= 0;
	private static final int	VERSION_1		= 1;
	/**
	 * VERSION is both the layout write emits and the upper bound read accepts; read rejects
	 * anything outside VERSION_0 to VERSION.
	 */
	private static final int	VERSION			= VERSION_1;

	private long				timestamp;
	private String				path;
	private byte				type;
	private boolean		existing;
	/**
	 * Length and the three dates start at the NO_ sentinels, so an entry that never sets them
	 * serializes as unknown rather than as 0.
	 */
	private long				length			= NO_LENGTH;
	private long				lastModified	= NO_DATE;
	private long				lastAccessed	= NO_DATE;
	private long				creationTime	= NO_DATE;
	private String				linkTarget;
	/**
	 * The setter and getter share the caller's array, while read replaces it with a fresh array or
	 * null.
	 */
	private byte[]				md5Checksum;

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public byte getType() {
		return type;
	}

	public void setType(byte type) {
		this.type = type;
	}

	public boolean isExisting() {
		return existing;
	}

	public void setExisting(boolean present) {
		this.existing = present;
	}

	public long getLength() {
		return length;
	}

	public void setLength(long length) {
		this.length = length;
	}

	public long getLastModified() {
		return lastModified;
	}

	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}

	public long getLastAccessed() {
		return lastAccessed;
	}

	public void setLastAccessed(long lastAccessed) {
		this.lastAccessed = lastAccessed;
	}

	public long getCreationTime() {
		return creationTime;
	}

	public void setCreationTime(long creationTime) {
		this.creationTime = creationTime;
	}

	public String getLinkTarget() {
		return linkTarget;
	}

	public void setLinkTarget(String linkTarget) {
		this.linkTarget = linkTarget;
	}

	public byte[] getMd5Checksum() {
		return md5Checksum;
	}

	public void setMd5Checksum(byte[] md5Checksum) {
		this.md5Checksum = md5Checksum;
	}

	/**
	 * These checks compare the raw type byte, so TYPE_OTHER or any unknown value makes all three
	 * return false.
	 */
	public boolean isFile() {
		return type == TYPE_FILE;
	}

	public boolean isDirectory() {
		return type == TYPE_DIR;
	}

	public boolean isSymbolicLink() {
		return type == TYPE_LINK;
	}

	public void write(DataOutput out) throws IOException {
		out.writeInt(VERSION);
		
		// Save version 0 data
		out.writeLong(timestamp);
		// path must encode to at most 65535 bytes of modified UTF-8, the writeUTF limit.
		out.writeUTF(path);
		out.writeByte(type);
		out.writeBoolean(existing);
		out.writeLong(length);
		out.writeLong(lastModified);
		
		// Save version 1 data
		out.writeLong(lastAccessed);
		out.writeLong(creationTime);

		// One marker byte tells read whether a UTF string follows: LINK_TARGET and the target, or
		// NOT_LINK alone.
		String target = linkTarget;
		if (target != null) {
			out.writeByte(LINK_TARGET);
			out.writeUTF(target);
		} else {
			out.writeByte(NOT_LINK);
		}
		
		byte[] md5 = md5Checksum;
		// A null checksum is written as length 0 with no bytes and reads back as null; an empty
		// array also reads back as null.
		int len = md5 == null ? 0 : md5.length;
		out.writeInt(len);
		if (len > 0) {
			out.write(md5);
		}
	}

	public void read(DataInput in) throws IOException {
		final int version = in.readInt();
		// The version is checked before any field is assigned, so a rejected stream, for example
		// version 2, leaves this entry unchanged.
		if (version < VERSION_0 || version > VERSION) {
			throw new StreamCorruptedException("Unsupported journal entry version: " + version);
		}

		// Read version 0 data
		timestamp = in.readLong();
		path = in.readUTF();
		type = in.readByte();
		existing = in.readBoolean();
		length = in.readLong();
		lastModified = in.readLong();

		// Read version 1 data
		long lastAccessed = NO_DATE;
		long creationTime = NO_DATE;
		String linkTarget = null;
		if (version >= VERSION_1) {
			lastAccessed = in.readLong();
			creationTime = in.readLong();
			final byte linkFlag = in.readByte();
			// Any byte other than LINK_TARGET, NOT_LINK included, means no target follows.
			if (linkFlag == LINK_TARGET) {
				linkTarget = in.readUTF();
			}
		}
		this.lastAccessed = lastAccessed;
		this.creationTime = creationTime;
		this.linkTarget = linkTarget;
		
		byte[] md5Checksum = null;
		// The checksum length is read for every version; zero or less gives null, and a positive
		// length reads exactly that many bytes, throwing EOFException if the stream ends first.
		final int len = in.readInt();
		if (len > 0) {
			md5Checksum = new byte[len];
			in.readFully(md5Checksum);
		}
		this.md5Checksum = md5Checksum;
	}

	public String toString() {
		return super.toString() + "[path=" + path + ", type=" + type + ", length=" + length + "]";
	}
}
