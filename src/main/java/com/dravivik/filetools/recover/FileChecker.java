package com.dravivik.filetools.recover;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * Basic class that does nothing but traverse a directory and attempt to open
 * and partly read files.<br>
 * This performs a simple check for file I/O problems (e.g. moved data) of
 * already recovered or partly recovered file sets.
 * 
 */
public class FileChecker
{
	private byte[] buffer;

	/**
	 * Negative reads whole files, zero only opens them, positive caps the bytes read per file.
	 */
	private long maxBytesPerFile = -1;

	private boolean debug = false;

	/**
	 * General constructor.
	 * 
	 * @param maxBytesPerFile
	 *            positive: max bytes to read per file; negative: read all bytes
	 *            in the file
	 * @param bufferSize
	 *            size of buffer, i.e. amount of bytes to pull through memory at
	 *            once (capped by {@link #maxBytesPerFile} if this is positive)
	 */
	public FileChecker(long maxBytesPerFile, int bufferSize)
	{
		this.maxBytesPerFile = maxBytesPerFile;
		buffer = new byte[bufferSize];
	}

	/**
	 * Invoke FileChecker to traverse the base directory (typically in command
	 * line context). No options are available.
	 * 
	 * @param args
	 *            if args.length != 1, print syntax message to stdout; else value
	 *            as base directory
	 */
	public static void main(String[] args)
	{
		try
		{
			if (args.length == 1)
			{
				String path = args[0];

				File base = new File(path);

				// Only the first 1024 bytes of each file are read, so one read call fills the
				// whole limit.
				final int maxBytesPerFile = 1024;

				final int bufferSize = 1024 * 1024;

				FileChecker checker = new FileChecker(maxBytesPerFile, bufferSize);
				checker.checkFiles(base);
			}
			else
			{
				System.out.println("Syntax: FileChecker [base-directory]");
			}

			// Exit code 0 also follows the syntax message; any Throwable gives exit code 1.
			System.exit(0);
		}
		catch (Throwable e)
		{
			e.printStackTrace(System.out);
			System.exit(1);
		}
	}

	/**
	 * Run the file checks.
	 * 
	 * @param f
	 *            the base file/directory
	 */
	public void checkFiles(File f)
	{
		System.out.println("Checking file(s): " + f);
		System.out.println("Max. bytes per file: " + maxBytesPerFile);
		System.out.println("Buffer size: " + buffer.length);

		long startTime = System.currentTimeMillis();
		// Holds canonical paths of directories as well as files, so the final count includes
		// directories.
		Set done = new HashSet();
		checkFiles(f, done);
		long endTime = System.currentTimeMillis();

		System.out.println("Checked " + done.size() + " files in " + (endTime - startTime) + " ms.");
	}

	/**
	 * Internal implementation method. This first attempts to decide whether the
	 * input file is new or already checked by looking at its canonical path in
	 * the given set.
	 * 
	 * @param f
	 * @param done
	 */
	protected void checkFiles(File f, Set done)
	{
		try
		{
			// Canonical paths make links and other spellings of a visited entry map to one key, so
			// link cycles end here.
			File cf = f.getCanonicalFile();
			String cp = cf.getPath();

			if (!done.add(cp))
				return; // already done

			int doneCount = done.size();

			if (doneCount % 1000 == 0) // just to show some progress
				System.out.println("Checked " + doneCount + " files...");

			if (cf.isFile()) // handle file
			{
				if (debug)
					System.out.println(" - Checking file: " + cp);

				checkFile(cf);
				return; // note this is a file
			}
			else if (cf.isDirectory()) // handle directory
			{
				if (debug)
					System.out.println(" - Checking directory: " + cp);

				// listFiles returns null on an I/O error; such a directory is skipped without a
				// message.
				File[] files = cf.listFiles();
				if (files != null)
				{
					int num = files.length;
					for (int i = 0; i < num; i++)
						checkFiles(files[i], done);
				}
			}
		}
		catch (Exception e)
		{
			// Errors are caught per entry, so one unreadable file or directory does not stop its
			// siblings.
			System.err.println("Error checking file: " + f + " ==> " + e);
		}
	}

	/**
	 * Checks the given file by trying to open and read maximum
	 * {@link #maxBytesPerFile} bytes.
	 * 
	 * @param f
	 * @throws IOException
	 * 
	 * @see #checkFiles(File)
	 */
	protected void checkFile(File f) throws IOException
	{
		// Opened before the zero check, so a maxBytesPerFile of 0 still tests that the file can be
		// opened.
		FileInputStream fis = new FileInputStream(f);
		try
		{
			if (maxBytesPerFile == 0) // skip?
				return;

			long size = 0;

			while (true)
			{
				// read as many bytes as we can but still within max. size
				int n;
				if (maxBytesPerFile > 0)
				{
					// The cast cannot overflow because the result never exceeds buffer.length.
					// E.g. max 1024, buffer 1 MiB, 0 read so far: n = 1024.
					n = (int) Math.min(buffer.length, maxBytesPerFile - size);
				}
				else // negative: read unlimited
				{
					n = buffer.length;
				}

				int r = fis.read(buffer, 0, n);
				if (r < 0) // end of file reached?
					return;

				size += r;

				// A short read is followed by another read until the limit or end of file is
				// reached.
				if (maxBytesPerFile > 0 && size >= maxBytesPerFile) // read enough?
					return;
			}
		}
		finally
		{
			fis.close();
		}
	}
}
