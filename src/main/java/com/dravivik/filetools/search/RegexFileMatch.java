package com.dravivik.filetools.search;

import java.util.regex.Pattern;

/**
 * A match of a regex pattern, with its start and end offsets.
 */
public class RegexFileMatch implements FileMatch
{
	private final long startOffset;

	private final long endOffset;

	private final Pattern pattern;

	public RegexFileMatch(long startOffset, long endOffset, Pattern pattern)
	{
		this.startOffset = startOffset;
		this.endOffset = endOffset;
		this.pattern = pattern;
	}

	@Override
	public long getStartOffset()
	{
		return startOffset;
	}

	@Override
	public long getEndOffset()
	{
		return endOffset;
	}
}
