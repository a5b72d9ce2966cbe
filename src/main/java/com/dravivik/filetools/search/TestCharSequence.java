package com.dravivik.filetools.search;

/**
 * Buffered char sequence of generated test text: the alphabet repeated, so
 * the same index always holds the same char.
 */
public class TestCharSequence extends BufferedCharSequence
{
	private static final String ALPHABET = "abcdefghijklmnopqrstuvwxyz";

	public TestCharSequence(int length)
	{
		super(new byte[4096]);
		this.length = length;
	}

	@Override
	protected void load()
	{
		for (int i = ofs; i < end; i++)
			buf[i - ofs] = (byte)ALPHABET.charAt(i % ALPHABET.length());
	}
}
