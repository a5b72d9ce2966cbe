/*
 * Runs each Matcher in array order over one CharSequence, wrapping every find as a RegexFileMatch
 * shifted by fileOffset. Matches go to the consumer until it returns false or the volatile cancel
 * flag is set from another thread.
 */
package com.dravivik.filetools.search;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;

public class RegexFileSearcher implements FileSearcher
{

	private Matcher[] matchers;

	private volatile boolean cancel;

	public Matcher[] getMatchers()
	{
		return matchers;
	}

	public void setMatchers(Matcher[] matchers)
	{
		this.matchers = matchers;
	}

	@Override
	public void cancel()
	{
		cancel = true;
	}

	@Override
	public void search(File file, FileMatchConsumer consumer) throws IOException
	{
		// Clearing the flag here drops any cancel made before search began; only cancels during
		// the run count.
		cancel = false;

		Matcher[] mats = matchers;
		int num = mats == null ? 0 : mats.length;
		if (num < 1)
			throw new IllegalArgumentException("No regex matchers specified!");

		long fileOffset = 0;

		CharSequence seq = new TestCharSequence(1000 * 1000);

		for (int i = 0; i < num; i++)
		{
			Matcher mat = mats[i];

			mat.reset(seq);

			while (mat.find())
			{
				if (!consumer.consume(new RegexFileMatch(fileOffset + mat.start(), fileOffset + mat.end(), mat.pattern()))
						|| cancel)
				{
					return;

				}
			}

			if (cancel)
				return;
		}
	}
}
