/*
 * Base for journal implementations that ties a journal to one file and a read-only flag, both
 * fixed at construction. It also provides byte-array stream subclasses that expose their internal
 * buffers, so a subclass can reach the bytes without the copy that toByteArray makes.
 */
package com.dravivik.filetools.journal.impl;

import com.dravivik.filetools.journal.FileJournal;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

public abstract class AbstractFileJournal implements FileJournal {
	public static final String	FILE_EXTENSION	= ".bfj";

	protected static final int	VERSION_0		= 0;

	protected static class Baos extends ByteArrayOutputStream {
		/**
		 * The array may be longer than size(); only its first size() bytes hold written data.
		 */
		protected byte[] getBuffer() {
			return buf;
		}
	};

	protected static class Bais extends ByteArrayInputStream {
		public Bais(byte[] buf) {
			super( buf );
		}
		
		protected byte[] getBuffer() {
			return buf;
		}

		/**
		 * Points the stream at buf from off to off+len: count becomes the end index rather than
		 * the length, and mark moves to off so reset() returns there, so off 4 and len 10 give pos
		 * 4 and count 14.
		 */
		protected void reset(byte[] buf, int off, int len) {
			this.buf = buf;
			this.pos = off;
			this.count = off + len;
			this.mark = pos;
		}
	};

	protected final File		journalFile;
	protected final boolean		readOnly;

	public AbstractFileJournal(File journalFile, boolean readOnly) throws IOException {
		this.journalFile = journalFile;
		this.readOnly = readOnly;
	}

	public final File getJournalFile() {
		return journalFile;
	}

	public final boolean isReadOnly() {
		return readOnly;
	}
}
