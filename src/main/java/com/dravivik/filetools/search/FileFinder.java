/*
 * Command-line entry that compiles a fixed DOTALL pattern and hands it to a RegexFileSearcher as
 * its only matcher.
 */
package com.dravivik.filetools.search;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileFinder
{

	private FileFinder()
	{
	}

	public static void main(String[] args)
	{
		try
		{
			String regex = "bene.*java";
			Pattern pattern = Pattern.compile(regex, Pattern.DOTALL);
			// The matcher starts on empty input; the searcher resets it onto its own sequence
			// before finding.
			Matcher[] matchers = { pattern.matcher("") };
			RegexFileSearcher searcher = new RegexFileSearcher();
			searcher.setMatchers(matchers);
			File file = null;
			FileMatchConsumer consumer = null;
			searcher.search(file, consumer);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
