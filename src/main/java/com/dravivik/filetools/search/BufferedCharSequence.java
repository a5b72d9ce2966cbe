package com.dravivik.filetools.search;

/**
 * Base class for a buffered char sequence that only stores portions of data
 * into memory. Typically used for searching, e.g. with pattern matching.<br>
 * Before each requested access, this class checks if the offset is within the
 * currently buffered bytes. If not, more data are read into the buffer. For the
 * actual implementation, the subclasses must implement the data location, e.g.
 * a file, so this class does not care.
 * 
 */
public abstract class BufferedCharSequence implements CharSequence
{
	/**
	 * Total sequence length; indices at or past it are rejected in charAt.
	 */
	protected int length;

	protected byte[] buf;

	/**
	 * Absolute index held in buf[0]; end is the exclusive absolute end of the buffered window.
	 */
	protected int ofs;

	protected int end;

	/**
	 * Constructor for the basic buffer.
	 * 
	 * @param buf
	 *            buffer to use (can be any size)
	 */
	public BufferedCharSequence(byte[] buf)
	{
		this.buf = buf;
	}

	/**
	 * Gets the length of this sequence (in characters), as stored in the
	 * {@link #length} field.
	 * 
	 * @return length
	 */
	@Override
	public int length()
	{
		return length;
	}

	/**
	 * Access a single character from this sequence. This implementation checks
	 * if the given index is within the currently buffered data and loads more
	 * data if not. The byte at the given index is returned as char.
	 * 
	 * @param index
	 *            absolute index into this sequence
	 * @throws IndexOutOfBoundsException
	 *             - if index is negative (&lt;0) or not less than the length of
	 *             this sequence
	 */
	@Override
	public char charAt(int index)
	{
		// Both start at 0, so the first access always loads. Windows start at the requested index,
		// so reading backwards reloads on every step.
		if (index >= end || index < ofs) // need to load?
		{
			if (index < 0)
				throw new IndexOutOfBoundsException("index=" + index);

			// ofs and end must be set before load, which fills buf[0 .. end - ofs) from them.
			ofs = index;
			// E.g. length 2500, buffer 1000, index 2000: the window is 2000..2500, and only 500
			// bytes are valid.
			end = ofs + buf.length; // cap at sequence end
			if (end > length)
				end = length;

			if (index >= end) // still at or beyond reader end/length?
				throw new IndexOutOfBoundsException("index=" + index + " >= " + end);

			// (re-)populate the buffer
			load();
		}

		// The byte is sign-extended: byte -23 becomes char 0xFFE9, not 0x00E9.
		return (char)buf[index - ofs];
	}

	/**
	 * Unimplemented by base class.
	 * 
	 * @param start
	 *            the start (inclusive) of the sub sequence
	 * @param end
	 *            the end (exclusive) of the sub sequence
	 * @return sub sequence
	 * @throws UnsupportedOperationException
	 *             in this base class
	 */
	@Override
	public CharSequence subSequence(int start, int end)
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * Invoked from within {@link #charAt(int)} when the buffer must be
	 * (re-)filled with data for the currently requested index (and beyond? as
	 * much as possible basically).<br>
	 * This can be a file read operation or whatever the subclass' concept of
	 * data may be.
	 */
	protected abstract void load();
}
