package com.dravivik.filetools.split;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileSplitter
{

	public static final String PART_FILE_SUFFIX = ".part";

	public static final int KB = 1024;

	public static final int MB = 1024 * KB;

	/**
	 * 1,073,741,824 still fits in int; parsePartSize multiplies as long, e.g. "2g" =
	 * 2,147,483,648.
	 */
	public static final int GB = 1024 * MB;

	private File file;

	private long partSize;

	public FileSplitter(File file, long partSize)
	{
		this.file = file;
		this.partSize = partSize;
	}

	public static void main(String[] args)
	{
		try
		{
			if (args.length != 2)
			{
				System.out.println("Invalid arguments!");
				System.out.println("Syntax: FileSplitter [filePath] [partSize]");

				throw new IllegalArgumentException("Invalid number of arguments: " + args.length + " != 2");
			}

			String filePath = args[0];
			String partSize = args[1];

			long partSizeLong = parsePartSize(partSize);
			if (partSizeLong < 1)
				throw new IllegalArgumentException("Invalid part size specified: " + partSize + " = " + partSizeLong);

			File file = new File(filePath);
			if (!file.exists())
				throw new FileNotFoundException(filePath);

			// too stupid to split files that aren't large enough
			long fileLen = file.length();
			// Rejecting files at or below the part size means at least two parts are always
			// written.
			if (fileLen <= partSizeLong)
				throw new IllegalArgumentException("File length is smaller than part size: " + fileLen + " <= "
						+ partSizeLong);

			FileSplitter splitter = new FileSplitter(file, partSizeLong);
			splitter.split();

			System.out.println("Success.");
			System.exit(0);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			System.exit(1); // failure
		}
	}

	public long split() throws Exception
	{
		System.out.println("Splitting file: " + file);
		System.out.println("Part size: " + partSize);

		// the split is done by atomic reads from input file and writes to
		// part-files, so this is the buffer size to load them into
		final byte[] buf = new byte[16 * MB];

		long partCount = 0; // total number of part files written

		FileInputStream fis = new FileInputStream(file);

		try
		{
			File partFile = null;
			FileOutputStream fos = null;
			long remain = 0;

			try
			{
				while (true)
				{
					int num = fis.read(buf);
					if (num < 0)
						break; // end of file!

					int off = 0; // next offset within current buffer

					// One buffer may span a part boundary: with a 10 MiB part size, a 16 MiB read
					// writes 10 MiB to part 1, then 6 MiB to part 2.
					while (off < num)
					{
						// an output file needs to be opened?
						if (partFile == null) // (remain <= 0 implied)
						{
							partCount++;

							// E.g. data.bin gives data.bin-1.part, data.bin-2.part.
							String partPath = file.getPath() + "-" + partCount //
									+ PART_FILE_SUFFIX;
							partFile = new File(partPath);
							// Existing parts are never overwritten; parts written before this
							// point stay on disk.
							if (partFile.exists())
								throw new IOException("Target part file already exists: " + partPath);

							System.out.println("Writing part file: " + partPath);

							fos = new FileOutputStream(partFile);
							remain = partSize;
						}

						// write the number of bytes still available
						int n = (int)Math.min(num - off, remain);
						fos.write(buf, off, n);

						off += n; // advance to next offset into the buffer
						remain -= n; // part size still remaining

						// no more bytes at all? or rolling to next part...
						if (remain < 1)
						{
							// A new part is opened only while bytes remain, so a file that is an
							// exact multiple of the part size gets no empty last part.
							fos.close(); // close the target file
							partFile = null; // reset to await new partFile
						}
					}
				}
			}
			finally
			{
				// Closes a part left open at end of file or on an exception; after a rollover fos
				// is already closed, and closing it again has no effect.
				if (fos != null) // close part file?
					fos.close();
			}
		}
		finally
		{
			fis.close(); // always clean up
		}

		System.out.println("File splitted successfully into " + partCount + " parts.");

		return partCount;
	}

	public static long parsePartSize(String s) throws Exception
	{
		long unit = 0;

		// Lower-casing makes "16M" and "16m" equal.
		s = s.trim().toLowerCase(); // important!

		// Only one suffix is removed: "16mb" leaves "16m", and parseLong throws.
		if (unit < 1 && s.endsWith("g"))
		{
			unit = GB;
			// cut the last char
			s = s.substring(0, s.length() - 1);
		}
		else if (unit < 1 && s.endsWith("m"))
		{
			unit = MB;
			s = s.substring(0, s.length() - 1);
		}
		else if (unit < 1 && s.endsWith("k"))
		{
			unit = KB;
			s = s.substring(0, s.length() - 1);
		}
		else if (unit < 1 && s.endsWith("b"))
		{
			unit = 1;
			s = s.substring(0, s.length() - 1);
		}
		else // for safety
		{
			// No suffix means bytes.
			unit = 1;
		}

		long value = Long.parseLong(s.trim());

		return value * unit;
	}
}
