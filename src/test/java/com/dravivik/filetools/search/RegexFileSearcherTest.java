/*
 * Checks that RegexFileSearcher delivers matches to a consumer until it returns false, and that it
 * rejects null matchers. Also runs the main method of FileFinder and expects no error output.
 */
package com.dravivik.filetools.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class RegexFileSearcherTest {

	@Test
	public void consumerGetsMatchesUntilItStops() throws Exception {
		final List found = new ArrayList();
		RegexFileSearcher searcher = new RegexFileSearcher();
		searcher.setMatchers(new Matcher[] { Pattern.compile("xyz").matcher(""), Pattern.compile("ab").matcher("") });
		searcher.search(null, new FileMatchConsumer() {
			public boolean consume(FileMatch match) {
				found.add(match.getStartOffset() + "-" + match.getEndOffset());
				// The third call returns false. The expected list of exactly three xyz offsets, 26
				// apart, shows that no further match was delivered.
				return found.size() < 3;
			}
		});
		assertEquals("[23-26, 49-52, 75-78]", found.toString());

		// Null matchers are refused with IllegalArgumentException even though both the file and
		// the consumer are null.
		searcher.setMatchers(null);
		try {
			searcher.search(null, null);
			fail();
		} catch (IllegalArgumentException e) {
			assertEquals("No regex matchers specified!", e.getMessage());
		}
	}

	@Test
	public void fileFinderRunsItsPattern() {
		// Anything FileFinder writes to System.err fails the test, and the old stream is restored
		// even when main throws.
		PrintStream old = System.err;
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		System.setErr(new PrintStream(err, true));
		try {
			FileFinder.main(new String[0]);
		} finally {
			System.setErr(old);
		}
		assertEquals("", err.toString());
	}
}
