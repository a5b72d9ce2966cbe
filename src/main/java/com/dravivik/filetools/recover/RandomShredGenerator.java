package com.dravivik.filetools.recover;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Generates a special bash-script to do shredding on the given device.
 */
public class RandomShredGenerator
{
	/**
	 * Run me ... Note the source code has to be edited for parameter
	 * adjustments.
	 */
	public static void main(String[] args)
	{
		//@formatter:off
		
		String devName = "/dev/sdc";
		long totalSize = 3900 * 1000 * 1000L;
		int blockSize = 32 * 1024;
		
		// Only whole blocks are listed: 3,900,000,000 / 32,768 = 119,018.
		int blockCount = (int)(totalSize / blockSize);
		
		System.out.println("Total size: " + totalSize);
		System.out.println("Block size: " + blockSize);
		System.out.println("Block count: " + blockCount);
		
		// create all numbers from 0 to blockCount - 1
		List todo = new ArrayList(blockCount);
		for (int block = 0; block < blockCount; block++)
		{
			todo.add(new Integer(block));
		}
		
		Random random = new Random();
		List done = new ArrayList(blockCount);
		
		// process all remaining blocks at random
		int remain = todo.size();
		while (remain > 0)
		{
			// get a random position and grab the block
			int index = random.nextInt(remain);
			// Removing at a random index visits every block exactly once, in random order.
			Integer value = (Integer)todo.remove(index);
			done.add(value);

			// calculate seek position
			long seek = value.intValue() * (long)blockSize;
			
			// write to console as the shred command
			String command =
				"dd seek=" + seek + " count=" + blockSize + " oflag=seek_bytes iflag=count_bytes if=/dev/urandom of=" + devName;
			// The seek uses long math: block 119,017 * 32,768 = 3,899,949,056, beyond int range.
			// seek_bytes and count_bytes make dd treat both numbers as bytes.
			System.out.println("echo Random Shred Block " + value + " / " + remain + " remaining.");
			System.out.println(command);
			
			// Decremented after printing, so the shown count runs from the total down to 1.
			remain--;
		}

		System.out.println("Done.");
		
		//@formatter:on
	}
}
