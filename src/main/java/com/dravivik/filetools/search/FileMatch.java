/*
 * Describes one match by its start and end offsets in a file.
 */
package com.dravivik.filetools.search;

public interface FileMatch
{
	long getStartOffset();

	long getEndOffset();
}
