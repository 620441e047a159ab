package RalroZa;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base class for loggers.  Includes helper functions to filter and format logs.
 */

public abstract class LoggerBase {
	
	boolean isLog;
	protected static final String LogRollFileName = "miralog.cfg";
	protected String logFileName;
	long logRollInterval;
	
	private String objectID;
	private Pattern track2Pattern;
	private Pattern track1Pattern;
	private Pattern panPattern;
	
	/**
	 * Initializes the Logging framework
	 * @param log Whether to actually log
	 * @param id The id to set for the object logging
	 * @param fileName The filename to write logs to
	 * @param rollInterval The interval to roll the logs
	 */
	public LoggerBase(boolean log, String id, String fileName, long rollInterval){
		isLog=log;
		objectID=id;
		logFileName=fileName;
		logRollInterval=rollInterval;
		
		// Track2 needs a start sentinel or separator, 11-25 digits, '=', 4-25 digits and '?';
		// track1 needs %B, then '^' (\x5e) after 11-100 characters.
		track2Pattern=Pattern.compile("[Mm;][\\p{Digit}]{11,25}=[\\p{Digit}]{4,25}\\?");
		track1Pattern=Pattern.compile("%B[\\p{ASCII}]{11,100}\\x5e[\\p{Digit}]{4,100}\\?");
		// Any run of 12 or more digits is treated as PAN-like, including non-card numbers such as
		// long IDs.
		panPattern=Pattern.compile("[\\p{Digit}]{12,10000}");
	}
	
	/**
	 * Logs a message to the log, including filtering enabled Track2, Track1 data, and PANlike
	 * strings.
	 * @param message String message to write
	 */
	public abstract void log(String message);

	/**
	 * Checks to see whether it's time to roll the logs, based on
	 * the logRollInterval.  Keeps the number of logs at the number
	 * of days of the month the log is rolling, or 31 days
	 */
	public abstract void CheckRollLog();
	
	/**
	 * Gets the current log version.  For now, just plugs in a string.
	 * @return Text version of version number. 
	 */
	public abstract String GetVersion();
	
	/**
	 * Formats a log entry by prefexing the date, thread, library
	 * instance id, and suffixes the entry with a new line.
	 * @param message The message to pack into the format
	 * @return The final formatted log entry
	 */
	protected String formatLog(String message){
		message=filterLog(message);
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:S ");
		String currentTime = df.format(new Date());
		String threadID = Thread.currentThread().getName();
		String logMessage = currentTime + " [" + threadID + "]" + "(" + objectID + ") " + message + "\n";
		return logMessage;
	}
	
	/**
	 * Filters Track2, Track1, and PAN from the log
	 * @param in The string to filter
	 * @return The string with Track2, Track1, and PAN removed
	 */
	private String filterLog(String in){
		String out;
		
		// Track2 and track1 go first: if the PAN pass masked their digits, they would no longer
		// match and the expiry digits after '=' or '^' would stay visible.
		out=filterLogPattern(track2Pattern, in);
		out=filterLogPattern(track1Pattern, out);
		out=filterLogPattern(panPattern, out);
		
		return out;
	}
	
	/**
	 * Takes a regex pattern and replaces its matches with a copy of x characters
	 * @param p The regex pattern to search for
	 * @param in The string to filter
	 * @return The string with the pattern removed
	 */
	private String filterLogPattern(Pattern p, String in){
		Matcher m;
		boolean b;
		String xOut;
		
		// Each pass turns one match into 'x' characters, which none of the patterns accept as a
		// start, so the loop ends.
		while (true){
			m=p.matcher(in);
			b=m.find();
			if (!b){
				break;
			}
			xOut=padString(m.end() - m.start());
			// The mask has the same length as the match, so the rest of the string keeps its
			// offsets; a 16-digit PAN becomes 16 x's.
			in=in.substring(0, m.start()) + xOut + in.substring(m.start() + xOut.length());
			m.replaceFirst(xOut);
		}
		
		return in;	
	}
	
	/**
	 * Lengthens a blank string with x characters
	 * @param n Number of characters to append
	 * @return String of n x characters
	 */
	private static String padString(int n){
		String x;
		
		x="";
		// n of zero or less gives an empty string.
		while (x.length()<n){
			x=x + "x"; 
		}
		
		return x;
	}
}
