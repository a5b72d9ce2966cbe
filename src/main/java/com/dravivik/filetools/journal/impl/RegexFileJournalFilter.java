/*
 * Accepts a path only if the whole path matches the pattern, as Matcher.matches requires. For
 * example, with ".*\.log" the path "a/b.log" passes but "a/b.log.1" does not.
 */
package com.dravivik.filetools.journal.impl;

import com.dravivik.filetools.journal.FileJournalFilter;

import java.util.regex.Pattern;

public class RegexFileJournalFilter implements FileJournalFilter
{
	private final Pattern pattern;

	public RegexFileJournalFilter(Pattern pattern)
	{
		this.pattern = pattern;
	}

	public boolean accept(String path)
	{
		return pattern.matcher(path).matches();
	}

	public final Pattern getPattern()
	{
		return pattern;
	}
}
