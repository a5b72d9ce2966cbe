/*
 * Presents a window of a RandomAccessFile as a CharSequence of one char per byte, keeping at most
 * buf.length bytes in memory. reset picks the window; charAt refills the buffer through load
 * whenever an index falls outside [ofs, end).
 */
package com.dravivik.filetools.search;

import java.io.IOException;
import java.io.RandomAccessFile;

public class FileCharSequence implements CharSequence
{
	private byte[] buf;

	private int ofs;

	private int end;

	private RandomAccessFile raf;

	private long fileOfs;

	private int fileLen;

	public FileCharSequence(byte[] buf)
	{
		this.buf = buf;
	}

	public void reset(RandomAccessFile file, long off, int len) throws IOException
	{
		raf = file;

		fileOfs = off;
		fileLen = len;

		// Zeroing ofs and end empties the window, so the next charAt reloads from the new file.
		ofs = 0;
		end = 0;
	}

	protected void load()
	{
		if (ofs < end)
		{
			try
			{
				raf.seek(fileOfs + ofs);
				raf.readFully(buf, 0, end - ofs);
			}
			catch (IOException e)
			{
				throw new RuntimeException(e);
			}
		}
	}

	@Override
	public int length()
	{
		return fileLen;
	}

	@Override
	public char charAt(int index)
	{
		if (index >= end || index < ofs) // need to load?
		{
			if (index < 0)
				throw new IndexOutOfBoundsException("index=" + index);

			ofs = index;
			// Example: buf of 4096, fileLen 10000, index 8000 gives end 10000, so load reads 2000
			// bytes.
			end = ofs + buf.length; // cap at file end
			if (end > fileLen)
				end = fileLen;

			if (index >= end) // still at or beyond reader end/length?
				throw new IndexOutOfBoundsException("index=" + index + " >= " + end);

			// (re-)populate the buffer
			load();
		}

		return (char)buf[index - ofs];
	}

	@Override
	public CharSequence subSequence(int start, int end)
	{
		throw new UnsupportedOperationException();
	}
}
