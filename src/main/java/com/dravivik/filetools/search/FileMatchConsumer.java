/*
 * Receives each match; returning false tells RegexFileSearcher to stop searching.
 */
package com.dravivik.filetools.search;

public interface FileMatchConsumer
{
	boolean consume(FileMatch match);
}
