/*
 * Searches a file, handing matches to a consumer; cancel requests an early stop.
 */
package com.dravivik.filetools.search;

import java.io.File;
import java.io.IOException;

public interface FileSearcher
{
	void cancel();

	void search(File file, FileMatchConsumer consumer) throws IOException;
}
