/*
 * Adapts FileJournalEntry's own read and write methods to the generic Serializer interface. One
 * reusable data-stream wrapper per direction is pointed at the caller's stream for the length of a
 * single call and detached afterwards.
 */
package com.dravivik.filetools.journal.impl;

import com.dravivik.filetools.journal.FileJournalEntry;
import com.dravivik.util.serializer.Serializer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileJournalEntrySerializer implements Serializer {

	/**
	 * These wrappers are shared state, so calls on one instance must not overlap.
	 */
	protected Dis dis;
	protected Dos dos;

	public FileJournalEntrySerializer() throws IOException {
		dis = new Dis();
		dos = new Dos();
	}

	public void writeObject(Object o, OutputStream s) throws IOException {
		FileJournalEntry entry = (FileJournalEntry) o;
		try {
			dos.reset(s);
			entry.write(dos);
		}
		finally {
			// Detaching in finally stops the wrapper from holding the caller's stream after the
			// call, even when write fails.
			dos.clear();
		}
	}

	public Object readObject(InputStream s) throws IOException, ClassNotFoundException {
		FileJournalEntry entry = new FileJournalEntry();
		try {
			dis.reset(s);
			entry.read(dis);
			return entry;
		}
		finally {
			dis.clear();
		}
	}

	/**
	 * Subclassed only to gain access to the protected in field, so one instance can be re-targeted
	 * rather than reallocated.
	 */
	protected static class Dis extends DataInputStream {
		protected Dis() throws IOException {
			super(null);
		}
		protected Dis(InputStream in) throws IOException {
			super(in);
		}
		protected void reset(InputStream is) {
			in = is;
		}
		protected void clear() {
			in = null;
		}
	}

	protected static class Dos extends DataOutputStream {
		protected Dos() throws IOException {
			super(null);
		}
		protected Dos(OutputStream out) throws IOException {
			super(out);
		}
		protected void reset(OutputStream os) {
			out = os;
		}
		protected void clear() {
			out = null;
		}
	}

}
