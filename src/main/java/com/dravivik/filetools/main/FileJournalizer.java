/*
 * Turns a command line into one configured journal action and runs it. When started from main, the
 * process exits with status 0 on success and 1 on failure. execute passes the raw arguments to
 * parseArguments, which logs them under --debug and splices in the lines of any --arguments file,
 * then hands the flat list to createFileJournalAction. That method reads options and one action
 * word in a single left-to-right pass, builds the regex filters and replacers, and returns a
 * configured action, or null when the arguments are unusable. The logger given to the constructor
 * is used by every step and is also handed to the action.
 */
package com.dravivik.filetools.main;

import com.dravivik.filetools.journal.FileJournalAction;
import com.dravivik.filetools.journal.FileJournalFilter;
import com.dravivik.filetools.journal.FileJournalReplacer;
import com.dravivik.filetools.journal.impl.AbstractFileJournalAction;
import com.dravivik.filetools.journal.impl.BaseFileJournalAction;
import com.dravivik.filetools.journal.impl.CompareFileJournalAction;
import com.dravivik.filetools.journal.impl.DumpFileJournalAction;
import com.dravivik.filetools.journal.impl.DuplicatesFileJournalAction;
import com.dravivik.filetools.journal.impl.ExportFileJournalAction;
import com.dravivik.filetools.journal.impl.HelpFileJournalAction;
import com.dravivik.filetools.journal.impl.ListFileJournalAction;
import com.dravivik.filetools.journal.impl.MultiFileJournalFilter;
import com.dravivik.filetools.journal.impl.MultiFileJournalReplacer;
import com.dravivik.filetools.journal.impl.NoneFileJournalAction;
import com.dravivik.filetools.journal.impl.ReconstructFileJournalAction;
import com.dravivik.filetools.journal.impl.RegexFileJournalFilter;
import com.dravivik.filetools.journal.impl.RegexFileJournalReplacer;
import com.dravivik.filetools.journal.impl.ScanFileJournalAction;
import com.dravivik.filetools.journal.impl.SizeFileJournalAction;
import com.dravivik.filetools.journal.impl.TestFileJournalAction;
import com.dravivik.filetools.journal.impl.VersionFileJournalAction;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * Implements Runnable so the same parse-and-run can be started on a thread; run drops the success
 * flag that execute returns.
 */
public class FileJournalizer implements Runnable
{
    private static final String CONSOLE_LOGGER_NAME = "FileJournalizerConsoleLogger";

    // Actions:

    public static final String ACTION_NONE = "none";
    /**
     * Action words are recognised as the first argument that is not an option. ACTION_NONE is
     * never matched from the command line; it is chosen internally when only --help or --version
     * was given.
     */
    public static final String ACTION_HELP = "help";
    public static final String ACTION_SCAN = "scan";
    public static final String ACTION_LIST = "list";
    public static final String ACTION_DUMP = "dump";
    public static final String ACTION_SIZE = "size";
    public static final String ACTION_TEST = "test";
    public static final String ACTION_EXPORT = "export";
    public static final String ACTION_COMPARE = "compare";
    public static final String ACTION_DUPLICATES = "duplicates";
    public static final String ACTION_RECONSTRUCT = "reconstruct";

    // Options:

    public static final String OPTION_HELP = "--help";
    /**
     * Options are matched by exact string equality anywhere in the list, before or after the
     * action word, so a path spelled exactly like an option is taken as that option. Options that
     * take a value consume the next argument, and --replace consumes the next two.
     */
    public static final String OPTION_VERSION = "--version";
    public static final String OPTION_VERBOSE = "--verbose";
    public static final String OPTION_DEBUG = "--debug";
    public static final String OPTION_JAVA14 = "--java14";
    public static final String OPTION_JAVA17 = "--java17";
    public static final String OPTION_JOURNAL = "--journal";
    public static final String OPTION_SEQUENTIAL = "--sequential";
    public static final String OPTION_IGNORE_CASE = "--ignore-case";
    public static final String OPTION_UNICODE_CASE = "--unicode-case";
    public static final String OPTION_MATCH_CASE = "--match-case";
    public static final String OPTION_INCLUDE = "--include";
    public static final String OPTION_EXCLUDE = "--exclude";
    public static final String OPTION_REPLACE = "--replace";
    public static final String OPTION_ARGUMENTS = "--arguments";
    public static final String OPTION_DRY_RUN = "--dry-run";
    public static final String OPTION_SKIP = "--skip";
    public static final String OPTION_SIZE_ONLY = "--size-only";
    public static final String OPTION_SUM_ONLY = "--sum-only";
    public static final String OPTION_CHECKSUM = "--checksum";    
    public static final String OPTION_FOLLOW_SYMLINKS = "--follow-symlinks";
    public static final String OPTION_IGNORE_MISSING = "--ignore-missing";
    public static final String OPTION_IGNORE_ERRORS = "--ignore-errors";
    public static final String OPTION_UNCOMPRESSED = "--uncompressed";
    public static final String OPTION_SUMMARY = "--summary";
    public static final String OPTION_INCLUDE_MISSING = "--include-missing";
    public static final String OPTION_MISSING_ONLY = "--missing-only";
    public static final String OPTION_IGNORE_FILES = "--ignore-files";
    public static final String OPTION_IGNORE_DIRS = "--ignore-dirs";
    public static final String OPTION_IGNORE_LINKS = "--ignore-links";
    public static final String OPTION_PATH_ONLY = "--path-only";
    public static final String OPTION_ASCENDING = "--ascending";
    public static final String OPTION_DESCENDING = "--descending";
    public static final String OPTION_REMOVE = "--remove";
    public static final String OPTION_WINDOWS = "--windows";
    public static final String OPTION_UNIX = "--unix";
    public static final String OPTION_TIMESTAMP = "--timestamp";
    public static final String OPTION_SINCE = "--since";
    public static final String OPTION_UNTIL = "--until";
    public static final String OPTION_DELTA = "--delta";

    /**
     * SimpleDateFormat pattern for the --since and --until values: year, month, day, hour, minute
     * and second as 14 digits with no separators.
     */
    public static final String DEFAULT_DATE_FORMAT = "yyyyMMddHHmmss";

    /**
     * Kept as given; parseArguments builds a new list and never writes into this array.
     */
    private final String[] args;
    private final Logger logger;

    /**
     * When logger is null, debug falls back to standard output.
     */
    public FileJournalizer(String[] args, Logger logger)
    {
    	this.args = args;
    	this.logger = logger;
    }
    
    public static void main(String[] args)
    {
    	// Starts false so that an exception thrown before execute returns still yields exit status
    	// 1.
    	boolean success = false;
    	
    	try {
	    	Logger logger = Logger.getLogger(CONSOLE_LOGGER_NAME);
	    	// Without parent handlers, each record is printed only by the handler added below and
	    	// not also by the root logger's handler. Level.ALL lets records of every level reach
	    	// that handler.
	    	logger.setUseParentHandlers(false);
	    	logger.setLevel(Level.ALL);
	
	        ConsoleHandler handler = new ConsoleHandler();
	        logger.addHandler(handler);
	
	        FileJournalizer t = new FileJournalizer(args, logger);
	        success = t.execute();
    	}
    	catch(Throwable e) {
    		success = false;
    		e.printStackTrace(System.err);
    	}
    	finally {
    		// exit sits in finally so it runs on both the normal and the exception path; the
    		// status is 0 only when execute returned true.
    		System.exit(success ? 0 : 1);	
    	}
    }

    /**
     * Same work as execute, but any Throwable, such as an unreadable --arguments file or an
     * unparseable date, is logged at SEVERE instead of being thrown.
     */
    public void run()
    {
    	try {
    		execute();
    	}
    	catch(Throwable e) {
    		logger.log(Level.SEVERE, e.getMessage(), e);
    	}
    }

    /**
     * Returns false in two cases: the arguments did not yield an action, after a hint to use
     * --help is logged, or the action's own execute returned false. Exceptions from file reading
     * or date parsing pass through to the caller.
     */
    public boolean execute() throws Exception
    {
    	String[] arr = parseArguments(args);
    	
    	FileJournalAction action = createFileJournalAction(arr);
    	
    	if ( action == null ) {
       		logger.severe("Invalid arguments! Use " + OPTION_HELP + " for syntax help.");
       		return false;
    	}

   	boolean success = action.execute();
		if ( success ) {
			return true;
		}
		else {
			// The failure message relies on the action's toString.
			logger.severe("Failed: " + action);
			return false;
		}
    }
    
    /**
     * Expands the argument list before interpretation and drops null entries. For example, "scan
     * --arguments opts.txt /data", with opts.txt holding the lines "--checksum" and "--include",
     * becomes "scan --checksum --include /data".
     */
    protected String[] parseArguments(String[] args) throws Exception 
    {
    	boolean doneDebugArgs = false;
    	
    	List list = new LinkedList();
    	for (int i = 0; i < args.length; i++) 
      {
      	String arg = args[i];
     		if ( arg == null ) continue;
     		
     		// Only the first --debug logs the raw arguments. Every occurrence stays in the list so
     		// that createFileJournalAction also switches debug on.
     		if ( OPTION_DEBUG.equals(arg) ) {
     			if ( ! doneDebugArgs) {
     				doneDebugArgs = true;
     				debug("Main Arguments: " + args.length);
     				for (int k = 0; k < args.length; k++) {
     					debug(" - Argument #" + k + ": " + args[k]);
     				}
     			}
   				list.add(arg);
     		}
     		else if ( OPTION_ARGUMENTS.equals(arg) ) {
     			// When --arguments is the last argument it is silently dropped and does not make
     			// the arguments invalid.
     			if ( i + 1 < args.length ) {
     				i++;
     				
     				String argPath = args[i];     				
     				File argFile = new File(argPath);
     				
     				// FileReader decodes with the platform default charset. A missing file throws
     				// FileNotFoundException, which propagates out of execute.
     				BufferedReader reader = new BufferedReader(new FileReader(argFile));
     				try {
     					readArguments(reader, list);
     				}
     				finally {
     					// Closing in finally releases the file even when readLine fails.
     					reader.close();
     				}
     			}
     		}
     		else {
     			list.add(arg);
     		}
      }
    	
    	return (String[]) list.toArray( new String[list.size()] );
    }
    
    /**
     * Each non-blank line becomes exactly one argument after trimming, so inner spaces survive:
     * the line "  /my dir/a b  " gives the single argument "/my dir/a b". Lines are added as read
     * and not scanned again, so a --debug or --arguments line inside the file is not handled by
     * parseArguments.
     */
    protected void readArguments(BufferedReader reader, List dstList) throws IOException 
    {
    	while(true) {
    		String s = reader.readLine();
    		if ( s == null ) break;
    		
    		s = s.trim();
    		if ( s.length() < 1 ) continue;
    		
    		dstList.add(s);
    	}
    }
    
    protected FileJournalAction createFileJournalAction(String[] args) throws Exception
    {
    	// Any problem sets this to false, but the loop keeps going except after an unknown action
    	// word, so several errors can be logged in one run.
    	boolean valid = true;
    	
    	String action = null;
    	// Set by --help or --version, which run at once during parsing; it only matters when no
    	// action word follows.
    	boolean none = false;

    	boolean verbose = false;
    	boolean debug = false;
    	boolean dryRun = false;
    	boolean summary = false;
    	boolean sizeOnly = false;
    	boolean sumOnly = false;
    	boolean checksum = false;
    	boolean followSymlinks = false;
    	boolean ignoreMissing = false;
    	boolean ignoreErrors = false;
    	boolean uncompressed = false;
    	boolean sequential = false;
    	
    	boolean includeMissing = false;
    	boolean missingOnly = false;
    	
    	boolean ignoreFiles = false;
    	boolean ignoreDirs = false;
    	boolean ignoreLinks = false;
    	boolean pathOnly = false;

    	boolean ascending = false;
    	boolean descending = false;

    	// Defaults to Unix style. --windows and --unix always flip both flags, so the last one
    	// given wins.
    	boolean unix = true;
    	boolean windows = false;

    	String since = null;
    	String until = null;
    	// No option assigns this, so the default pattern is always used below.
    	String dateFormat = null;
    	boolean timestamp = false;
    	
    	// Filled by each --journal, in command-line order.
    	List otherJournalPaths = new LinkedList();
    	
    	boolean ignoreCase = false;
    	boolean unicodeCase = false;

    	// The lists below collect compiled filters and replacers in command-line order. Each regex
    	// is compiled when its option is read, using the case flags in force at that moment.
    	List skipFilters = new LinkedList();
    	List includeFilters = new LinkedList();
    	List excludeFilters = new LinkedList();
    	List pathReplacers = new LinkedList();
    	List removeFilters = new LinkedList();

    	String scanPath = null;
    	String journalPath = null;
    	String exportPath = null;
    	String comparePath = null;
    	String deltaPath = null;
    	
    	boolean java14 = false;
    	boolean java17 = false;
    	
      for (int i = 0; i < args.length; i++) 
      {
      	String arg = args[i];
     		if ( arg == null ) continue;
     		
     		if ( OPTION_HELP.equals(arg) ) {
     			// Help and version output is printed while parsing, before any action runs. The
     			// word "help" as an action instead builds a HelpFileJournalAction that runs later.
     			new HelpFileJournalAction().execute();
     			none = true;
     		}
     		else if ( OPTION_VERSION.equals(arg) ) {
     			new VersionFileJournalAction().execute();
     			none = true;
     		}
     		else if ( OPTION_VERBOSE.equals(arg) ) {
     			// --verbose implies --summary. --debug also implies both verbose and summary.
     			verbose = true;
     			summary = true;
     		}
     		else if ( OPTION_DEBUG.equals(arg) ) {
     			debug = true;
     			verbose = true;
     			summary = true;
     		}
     		else if ( OPTION_JAVA14.equals(arg) ) {
     			java14 = true;
     		}
     		else if ( OPTION_JAVA17.equals(arg) ) {
     			java17 = true;
     		}
     		else if ( OPTION_DRY_RUN.equals(arg) ) {
     			dryRun = true;
     		}
     		else if ( OPTION_SUMMARY.equals(arg) ) {
     			summary = true;
     		}
     		else if ( OPTION_SIZE_ONLY.equals(arg) ) {
     			sizeOnly = true;
     		}
     		else if ( OPTION_SUM_ONLY.equals(arg) ) {
     			sumOnly = true;
     		}
     		else if ( OPTION_CHECKSUM.equals(arg) ) {
     			checksum = true;
     		}
     		else if ( OPTION_FOLLOW_SYMLINKS.equals(arg) ) {
     			followSymlinks = true;
     		}
     		else if ( OPTION_IGNORE_MISSING.equals(arg) ) {
     			ignoreMissing = true;
     		}
     		else if ( OPTION_IGNORE_ERRORS.equals(arg) ) {
     			ignoreErrors = true;
     		}
     		else if ( OPTION_UNCOMPRESSED.equals(arg) ) {
     			uncompressed = true;
     		}
     		else if ( OPTION_TIMESTAMP.equals(arg) ) {
     			timestamp = true;
     		}
     		else if ( OPTION_SINCE.equals(arg) ) {
     			// A --since with no following value marks the arguments invalid. When --since is
     			// repeated, the last value is kept. The same holds for --until.
     			if ( i + 1 < args.length ) {
     				i++;
         		since = args[i];
     			}
     			else {
         		valid = false;
     			}
     		}
     		else if ( OPTION_UNTIL.equals(arg) ) {
     			if ( i + 1 < args.length ) {
     				i++;
         		until = args[i];
     			}
     			else {
         		valid = false;
     			}
     		}
     		else if ( OPTION_IGNORE_CASE.equals(arg) ) {
     			// The case options affect only regexes compiled after them: "--include a
     			// --ignore-case --include b" compiles "a" case-sensitively and "b"
     			// case-insensitively. --unicode-case also switches ignoreCase on, and --match-case
     			// clears both.
     			ignoreCase = true;
     			unicodeCase = false;
     		}
     		else if ( OPTION_UNICODE_CASE.equals(arg) ) {
     			ignoreCase = true;
     			unicodeCase = true;
     		}
     		else if ( OPTION_MATCH_CASE.equals(arg) ) {
     			ignoreCase = false;
     			unicodeCase = false;
     		}
     		else if ( OPTION_SKIP.equals(arg) ) {
     			if ( i + 1 < args.length ) {
     				i++;
     				String regex = args[i];
     				// A regex that does not compile yields null. The arguments are then marked
     				// invalid, but the regex is still consumed.
     				RegexFileJournalFilter filter = createRegexFileJournalFilter(regex, ignoreCase, unicodeCase);
         		if ( filter != null ) {
         			skipFilters.add(filter);
         		}
         		else {
         			valid = false;
         		}
     			}
     			else {
         		valid = false;
     			}
     		}
     		else if ( OPTION_INCLUDE.equals(arg) ) {
     			if ( i + 1 < args.length ) {
     				i++;
     				String regex = args[i];
     				RegexFileJournalFilter filter = createRegexFileJournalFilter(regex, ignoreCase, unicodeCase);
         		if ( filter != null ) {
         			includeFilters.add(filter);
         		}
         		else {
         			valid = false;
         		}
     			}
     			else {
         		valid = false;
     			}
     		}
     		else if ( OPTION_EXCLUDE.equals(arg) ) {
     			if ( i + 1 < args.length ) {
     				i++;
     				String regex = args[i];
     				RegexFileJournalFilter filter = createRegexFileJournalFilter(regex, ignoreCase, unicodeCase);
         		if ( filter != null ) {
         			excludeFilters.add(filter);
         		}
         		else {
         			valid = false;
         		}
     			}
     			else {
         		valid = false;
     			}
     		}
     		else if ( OPTION_REPLACE.equals(arg) ) {
     			// Needs two following values. With fewer, neither is consumed, so a remaining
     			// argument is parsed on its own in the next iteration.
     			if ( i + 2 < args.length ) {
     				String regex = args[i + 1];
     				String replace = args[i + 2];
     				i += 2;
     				
     				RegexFileJournalReplacer replacer = createRegexFileJournalReplacer(regex, ignoreCase, unicodeCase, replace);
         		if ( replacer != null ) {
         			pathReplacers.add(replacer);
         		}
         		else {
         			valid = false;
         		}
     			}
     			else {
         		valid = false;
     			}
     		}
     		else if ( OPTION_REMOVE.equals(arg) ) {
     			if ( i + 1 < args.length ) {
     				i++;
     				String regex = args[i];
     				RegexFileJournalFilter filter = createRegexFileJournalFilter(regex, ignoreCase, unicodeCase);
         		if ( filter != null ) {
         			removeFilters.add(filter);
         		}
         		else {
         			valid = false;
         		}
     			}
     			else {
         		valid = false;
     			}
     		}
     		else if ( OPTION_JOURNAL.equals(arg) ) {
     			if ( i + 1 < args.length ) {
     				i++;
     				String otherJournalPath = args[i];
     				otherJournalPaths.add(otherJournalPath);
     			}
     			else {
         		valid = false;
     			}
     		}
     		else if ( OPTION_DELTA.equals(arg) ) {
     			if ( i + 1 < args.length ) {
     				i++;
     				// Only one --delta is accepted. A second one still consumes its value but
     				// marks the arguments invalid.
     				if ( deltaPath == null ) {
         			deltaPath = args[i];
     				}
     				else {
         			valid = false;
     				}
     			}
     			else {
         		valid = false;
     			}
     		}
     		else if ( OPTION_SEQUENTIAL.equals(arg) ) {
     			sequential = true;
     		}
     		else if ( OPTION_INCLUDE_MISSING.equals(arg) ) {
     			includeMissing = true;
     		}
     		else if ( OPTION_MISSING_ONLY.equals(arg) ) {
     			// --missing-only implies --include-missing.
     			missingOnly = true;
     			includeMissing = true;
     		}     		
     		else if ( OPTION_IGNORE_FILES.equals(arg) ) {
     			ignoreFiles = true;
     		}
     		else if ( OPTION_IGNORE_DIRS.equals(arg) ) {
     			ignoreDirs = true;
     		}     		
     		else if ( OPTION_IGNORE_LINKS.equals(arg) ) {
     			ignoreLinks = true;
     		}
     		else if ( OPTION_PATH_ONLY.equals(arg) ) {
     			pathOnly = true;
     		}
     		else if ( OPTION_ASCENDING.equals(arg) ) {
     			// --ascending and --descending clear each other, so the last one wins.
     			ascending = true;
     			descending = false;
     		}     		
     		else if ( OPTION_DESCENDING.equals(arg) ) {
     			descending = true;
     			ascending = false;
     		}     		
     		else if ( OPTION_WINDOWS.equals(arg) ) {
     			windows = true;
     			unix = false;
     		}     		
     		else if ( OPTION_UNIX.equals(arg) ) {
     			unix = true;
     			windows = false;
     		}     		
     		else if ( action == null ) {
     			if ( ACTION_HELP.equals(arg) ) {
     				action = ACTION_HELP;
     			}
     			else if ( ACTION_SCAN.equals(arg) ) {
     				action = ACTION_SCAN;
     			}
     			else if ( ACTION_LIST.equals(arg) ) {
     				action = ACTION_LIST;
     			}
     			else if ( ACTION_DUMP.equals(arg) ) {
     				action = ACTION_DUMP;
     			}
     			else if ( ACTION_SIZE.equals(arg) ) {
     				action = ACTION_SIZE;
     			}
     			else if ( ACTION_TEST.equals(arg) ) {
     				action = ACTION_TEST;
     			}
     			else if ( ACTION_EXPORT.equals(arg) ) {
     				action = ACTION_EXPORT;
     			}
     			else if ( ACTION_COMPARE.equals(arg) ) {
     				action = ACTION_COMPARE;
     			}
     			else if ( ACTION_DUPLICATES.equals(arg) ) {
     				action = ACTION_DUPLICATES;
     			}
     			else if ( ACTION_RECONSTRUCT.equals(arg) ) {
     				action = ACTION_RECONSTRUCT;
     			}
     			else {
     	    		valid = false;

     				logger.severe( "Invalid argument #" + i + ": " + arg );
     				break;
     			}     			
     		}
     		else if ( ACTION_HELP.equals(action) ) {
     			// Further arguments are ignored for help
     		}
     		else {
     			// scan takes two positionals: the base path to scan, then the journal path.
     			// continue skips the chain below. A third positional falls through every branch of
     			// that chain and is reported as invalid.
     			if ( ACTION_SCAN.equals(action) ) 
     			{  				 
     				if ( scanPath == null ) {
     					scanPath = arg;
     					continue;
     				}
     			
     				if ( journalPath == null ) {
     					journalPath = arg;
     					continue;
     				}
     			} 		    		
     		
     			// list, dump, size and test take only a journal path. A second positional for
     			// these reaches the final else branch.
     			if ( ACTION_LIST.equals(action) && journalPath == null ) 
     			{  				 
     				journalPath = arg;
     			} 		
     			else if ( ACTION_DUMP.equals(action) && journalPath == null ) 
     			{  				 
     				journalPath = arg;
     			} 		
     			else if ( ACTION_SIZE.equals(action) && journalPath == null ) 
     			{  				 
     				journalPath = arg;
     			} 		
     			else if ( ACTION_TEST.equals(action) && journalPath == null ) 
     			{  				 
     				journalPath = arg;
     			} 		
     			else 
     			{
     				// export takes the journal path, then the export path. compare below takes the
     				// journal path, then the compare path. Any further positional falls through to
     				// the final else branch.
     				if ( ACTION_EXPORT.equals(action) ) 
     				{  				 
     					if ( journalPath == null ) {
     						journalPath = arg;
     						continue;
     					}

     					if ( exportPath == null ) {
     						exportPath = arg;
     						continue;
     					}
     				} 		
     				if ( ACTION_COMPARE.equals(action) ) 
     				{  				 
     					if ( journalPath == null ) {
     						journalPath = arg;
     						continue;
     					}

     					if ( comparePath == null ) {
     						comparePath = arg;
     						continue;
     					}
     				} 		
     				if ( ACTION_DUPLICATES.equals(action) && journalPath == null ) 
     				{  				 
     					journalPath = arg;
     				} 		
     				else if ( ACTION_RECONSTRUCT.equals(action) && journalPath == null ) 
     				{  				 
     					journalPath = arg;
     				} 		
     				else {
     					// An extra positional is logged, but parsing continues with the next
     					// argument.
     					valid = false;

     					logger.severe( "Invalid argument #" + i + ": " + arg );
     				}
     			}
     		}
      }

      // Logs the arguments after --arguments expansion. With --debug, the raw list from
      // parseArguments appears first and this expanded list second.
      if ( debug ) {
    		debug("Arguments: " + args.length);
    		for (int i = 0; i < args.length; i++) {
    			String arg = args[i];
    			debug(" - Argument #" + i + ": " + arg);
    		}
      }
      
      // A plain "--help" or "--version" with no action word becomes the none action, so it is not
      // reported as a missing action.
      if ( none && action == null ) {
      	action = ACTION_NONE;      	
      }
      
      if ( action == null ) {
    		valid = false;
   			logger.severe( "Missing argument: [action]" );
      }
      
      if ( dateFormat == null ) {
      	dateFormat = DEFAULT_DATE_FORMAT;
      }

      // A --since or --until value that does not match the pattern throws ParseException out of
      // this method, even when the arguments were already found invalid.
      DateFormat timestampFormat = new SimpleDateFormat(dateFormat);
      
      Date sinceDate = null;
      if ( since != null ) {
      	sinceDate = timestampFormat.parse(since);
      }
      
      Date untilDate = null;
      if ( until != null ) {
      	untilDate = timestampFormat.parse(until);
      }
      
      // Skip regexes fill the second constructor slot, with null in the first. The result goes
      // only to ScanFileJournalAction, as its scan filter.
      FileJournalFilter scanFilter = null;
      if ( ! skipFilters.isEmpty() ) {
      	FileJournalFilter[] skipArray = (FileJournalFilter[]) skipFilters.toArray( new FileJournalFilter[skipFilters.size()] );
      	scanFilter = new MultiFileJournalFilter(null, skipArray);      	
      }
      
      FileJournalFilter includeFilter = null;
      // Include and exclude regexes are combined into one filter, built when either list has
      // entries. It goes to every AbstractFileJournalAction through setFilter below.
      if ( ! includeFilters.isEmpty() || ! excludeFilters.isEmpty() ) {
       	FileJournalFilter[] includeArray = (FileJournalFilter[]) includeFilters.toArray( new FileJournalFilter[includeFilters.size()] );
       	FileJournalFilter[] excludeArray = (FileJournalFilter[]) excludeFilters.toArray( new FileJournalFilter[excludeFilters.size()] );
      	includeFilter = new MultiFileJournalFilter(includeArray, excludeArray);      	
      }
      
      FileJournalReplacer replacer = null;
      if ( ! pathReplacers.isEmpty() ) {
      	FileJournalReplacer[] replaceArray = (FileJournalReplacer[]) pathReplacers.toArray( new FileJournalReplacer[pathReplacers.size()] );
      	replacer = new MultiFileJournalReplacer(replaceArray);
      }

      // Remove regexes fill the first slot, with an empty second array. Only the duplicates action
      // receives this filter.
      FileJournalFilter removeFilter = null;
      if ( ! removeFilters.isEmpty() ) {
       	FileJournalFilter[] includeArray = (FileJournalFilter[]) removeFilters.toArray( new FileJournalFilter[removeFilters.size()] );
       	FileJournalFilter[] excludeArray = new FileJournalFilter[0];
      	removeFilter = new MultiFileJournalFilter(includeArray, excludeArray);      	
      }
      
      FileJournalAction act = null;
      
      // none and help are built before the valid check, so they are returned even when other
      // arguments were invalid.
      if ( ACTION_NONE.equals(action) ) {
      	act = new NoneFileJournalAction();
      }
      
      if ( ACTION_HELP.equals(action) ) {
      	act = new HelpFileJournalAction();
      }
      
      // Each branch builds its action and passes only the options that action takes. Options meant
      // for other actions are parsed and then ignored, for example --ascending with scan.
      if ( valid ) 
      {
      	if ( ACTION_SCAN.equals(action) ) {
      		ScanFileJournalAction a = new ScanFileJournalAction();
    			a.setBasePath(scanPath);
    			a.setDryRun(dryRun);
    			a.setScanFilter(scanFilter);
    			a.setSizeOnly(sizeOnly);
    			a.setSumOnly(sumOnly);
    			a.setChecksum(checksum);
    			a.setFollowSymlinks(followSymlinks);
    			a.setIgnoreMissing(ignoreMissing);
    			a.setIgnoreErrors(ignoreErrors);
    			a.setJava14(java14);
    			a.setJava17(java17);
    			a.setUncompressed(uncompressed);
    			a.setSummary(summary);
      		act = a;
      	}
      	if ( ACTION_LIST.equals(action) ) {
      		ListFileJournalAction a = new ListFileJournalAction();
    			a.setIncludeMissing(includeMissing);
    			a.setMissingOnly(missingOnly);
    			a.setIgnoreFiles(ignoreFiles);
    			a.setIgnoreDirs(ignoreDirs);
    			a.setIgnoreLinks(ignoreLinks);
    			a.setPathOnly(pathOnly);
    			a.setAscending(ascending);
    			a.setDescending(descending);
      		act = a;
      	}
      	if ( ACTION_DUMP.equals(action) ) {
      		DumpFileJournalAction a = new DumpFileJournalAction();
    			a.setChecksum(checksum);
    			a.setTimestamp(timestamp);
    			a.setTimestampFormat(timestampFormat);
      		act = a;
      	}
      	if ( ACTION_SIZE.equals(action) ) {
      		SizeFileJournalAction a = new SizeFileJournalAction();
      		act = a;
      	}
      	if ( ACTION_TEST.equals(action) ) {
      		TestFileJournalAction a = new TestFileJournalAction();
      		act = a;
      	}
      	if ( ACTION_EXPORT.equals(action) ) {
      		ExportFileJournalAction a = new ExportFileJournalAction();
    			a.setExportPath(exportPath);
    			a.setUncompressed(uncompressed);
      		act = a;
      	}
      	if ( ACTION_COMPARE.equals(action) ) {
      		CompareFileJournalAction a = new CompareFileJournalAction();
      		a.setComparePath(comparePath);
    			a.setDryRun(dryRun);
    			a.setSizeOnly(sizeOnly);
    			a.setSumOnly(sumOnly);
    			a.setChecksum(checksum);
      		a.setIgnoreMissing(ignoreMissing);
      		a.setDeltaPath(deltaPath);
      		a.setUncompressed(uncompressed);
      		act = a;
      	}
      	if ( ACTION_DUPLICATES.equals(action) ) {
      		DuplicatesFileJournalAction a = new DuplicatesFileJournalAction();
      		a.setRemoveFilter(removeFilter);
      		a.setWindows(windows);
      		a.setUnix(unix);
      		act = a;
      	}
      	if ( ACTION_RECONSTRUCT.equals(action) ) {
      		ReconstructFileJournalAction a = new ReconstructFileJournalAction();
      		a.setWindows(windows);
      		a.setUnix(unix);
      		a.setIgnoreLinks(ignoreLinks);
      		a.setIncludeMissing(includeMissing);
      		a.setMissingOnly(missingOnly);
      		act = a;
      	}
      }
      
      // Null here means either no action or invalid arguments for an action other than help or
      // none; execute reports this as invalid arguments.
      if ( act == null ) {
      	return null;
      }
      
      // Settings shared by actions that extend AbstractFileJournalAction: logger, verbosity,
      // journal path, extra journals, sequential mode, include/exclude filter and path replacer.
      // The journal path stays null if no positional supplied it.
      if ( act instanceof AbstractFileJournalAction ) {
      	AbstractFileJournalAction aa = (AbstractFileJournalAction) act;
      	aa.setLogger(logger);
    		aa.setVerbose(verbose);
    		aa.setDebug(debug);

    		aa.setJournalPath(journalPath);
      	aa.setOtherJournalPaths(otherJournalPaths);
      	aa.setSequential(sequential);

      	aa.setFilter(includeFilter);
      	aa.setReplacer(replacer);
      }
      
      // The --since and --until dates reach only actions of type BaseFileJournalAction.
      if ( act instanceof BaseFileJournalAction ) {
       	BaseFileJournalAction ba = (BaseFileJournalAction) act;
       	ba.setStartDate(sinceDate);
       	ba.setUntilDate(untilDate);
      }
      
      return act;
    }

    /**
     * DOTALL is always set, so "." also matches line terminators. CASE_INSENSITIVE is added when
     * ignoreCase is set, and UNICODE_CASE is added only together with it. A compile error is
     * logged at SEVERE and yields null, which the caller treats as invalid arguments.
     */
    protected RegexFileJournalFilter createRegexFileJournalFilter(String regex, boolean ignoreCase, boolean unicodeCase)
    {
    	try {
    		int flags = Pattern.DOTALL;
    		if ( ignoreCase ) {
    			flags = flags | Pattern.CASE_INSENSITIVE;
    			if ( unicodeCase ) {
    				flags = flags | Pattern.UNICODE_CASE;
    			}
    		}
	    	Pattern pattern = Pattern.compile(regex, flags);
	    	return new RegexFileJournalFilter(pattern);
    	}
    	catch(Exception e) {
    		logger.log(Level.SEVERE, e.getMessage(), e);
    		return null;
    	}
    }

    /**
     * Uses the same flag rules as createRegexFileJournalFilter. The replacement string is passed
     * unchanged to RegexFileJournalReplacer. A compile error is logged and yields null.
     */
    protected RegexFileJournalReplacer createRegexFileJournalReplacer(String regex, boolean ignoreCase, boolean unicodeCase, String replacement)
    {
    	try {
    		int flags = Pattern.DOTALL;
    		if ( ignoreCase ) {
    			flags = flags | Pattern.CASE_INSENSITIVE;
    			if ( unicodeCase ) {
    				flags = flags | Pattern.UNICODE_CASE;
    			}
    		}
	    	Pattern pattern = Pattern.compile(regex, flags);
	    	return new RegexFileJournalReplacer(pattern, replacement);
    	}
    	catch(Exception e) {
    		logger.log(Level.SEVERE, e.getMessage(), e);
    		return null;
    	}
    }
    
    /**
     * Writes at FINER through the logger, and to standard output when no logger was given.
     */
    protected void debug(String s)
    {
    	Logger l = this.logger;
	    if ( l != null ) {
	    	l.finer(s);
	    }
	    else {
	    	System.out.println(s);
	    }    	        	
    }    

}
