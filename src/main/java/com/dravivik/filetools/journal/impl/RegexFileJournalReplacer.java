/*
 * Replaces every match of the pattern in a path following Matcher.replaceAll rules, so "$1"
 * inserts a group and a literal dollar or backslash in the replacement must be escaped. For
 * example, pattern "^/old" with replacement "/new" turns "/old/x" into "/new/x".
 */
package com.dravivik.filetools.journal.impl;

import com.dravivik.filetools.journal.FileJournalReplacer;

import java.util.regex.Pattern;

public class RegexFileJournalReplacer implements FileJournalReplacer
{
	private final Pattern pattern;
	private final String replacement;
	
	public RegexFileJournalReplacer(Pattern pattern, String replacement)
	{
		this.pattern = pattern;
		this.replacement = replacement;
	}

	public String replace(String path)
	{
		return pattern.matcher(path).replaceAll(replacement);
	}
	
	public final Pattern getPattern()
	{
		return pattern;
	}

	public final String getReplacement()
	{
		return replacement;
	}
}
