/*
 * Builds absolute resource paths for the FileJournalizer command templates and help text by
 * prefixing each file name with one shared package directory.
 */
package com.dravivik.filetools.resources;

/**
 * Constants for resource file locations.
 * 
 */
public class Resources
{
	/**
	 * The trailing slash lets each constant be a plain concatenation of this prefix and a file
	 * name.
	 */
	private static final String PATH = "/com/dravivik/filetools/resources/";

	//@formatter:off
	
	public static final String FILEJOURNALIZER_COMMAND_BASH_TXT = PATH + "FileJournalizer_command.bash.txt";
	public static final String FILEJOURNALIZER_COMMAND_BAT_TXT  = PATH + "FileJournalizer_command.bat.txt";
	
	public static final String FILEJOURNALIZER_HELP_TXT         = PATH + "FileJournalizer_help.txt";

	//@formatter:on
}
