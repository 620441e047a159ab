package RalroZa;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

/**
 * Standard Java logger class.  Writes logs to a specified file,
 * with thread locked roll handling
 *
 */
public class LoggerStandard extends LoggerBase {
	
	public LoggerStandard(boolean log, String id, String fileName, long rollInterval){
		super(log,id,fileName,rollInterval);
	}
	
	@Override
	public void log(String message){
		if (!isLog){
			return;
		}
		
		String fMessage;
		
		fMessage = formatLog(message);
		syncedLog(logFileName, fMessage);
	}

	@Override
	public void CheckRollLog() {
		if (!isLog){
			return;
		}
		
		int lastLogRoll;
		long currentTime;
		
		// The check and the roll are one step under the class lock, so two callers can't both roll.
		synchronized (LoggerStandard.class){
			lastLogRoll=getLastLogRoll();
			// Roll times are stored as epoch seconds, and logRollInterval is read in seconds.
			currentTime=(new Date().getTime())/1000;
		
			// Zero means the roll file is missing, empty or unparsable, so this only starts the clock
			// without rolling.
			if (lastLogRoll == 0){
				writeLastLogRoll();
			}else if (lastLogRoll + logRollInterval < currentTime){
				// This entry lands in the old file before the rename, and "Roll Log Complete" starts
				// the new one.
				log("Roll Log");
				rollLog(logFileName);
				writeLastLogRoll();
				log("Roll Log Complete");
			}
		}
	}

	@Override
	public String GetVersion() {
		return "RalroZa_3_0_4";
	}

	//<------------Synchronized functions for log access----------->
	
	private static synchronized void rollLog(String logFileName){
		File file=new File(logFileName);
		// The suffix is the day of the month, so at most 31 old logs exist and each replaces the
		// one from the same day last month.
		String newFileName = logFileName + "." + new Integer(Calendar.getInstance().get(Calendar.DAY_OF_MONTH)).toString();
		
		File deleteFile = new File(newFileName);
		// The old file for this day is removed first so the rename target is free.
		deleteFile.delete();
		
		file.renameTo(new File(newFileName));
	}
	
	private int getLastLogRoll(){
		int lastRoll;
		String line;
		
		try{
			File file=new File(LogRollFileName);
			FileReader fr = new FileReader(file);
			BufferedReader in = new BufferedReader(fr);
			
			if ((line=in.readLine())!=null){
				// Parsed as int, so the stored epoch seconds must fit in an int.
				in.close();
				lastRoll=Integer.parseInt(line.trim());
				return lastRoll;
			}else{
				 // Logging here appends to the log file, not to the roll file, so it cannot
				 // recurse into this method.
				 log(LogRollFileName + " empty");
				 in.close();
			}
		}catch (NumberFormatException nfe){
			log("Error parsing " + LogRollFileName);
		}catch (Exception e){
			log("Error reading " + LogRollFileName);
		}
		
		return 0;
	}
	
	private static synchronized void writeLastLogRoll(){
		long currentTime;
		
		currentTime=(new Date().getTime())/1000;
		
		try{
			FileWriter aWriter = new FileWriter(LogRollFileName, false);
			aWriter.write(new Long(currentTime).toString());
			aWriter.close(); // Flushes the file
		}catch(IOException e){
			// TODO: We really should store this, or send event
		}
	}
	
	private static synchronized void syncedLog(String logName, String logMessage){
		try{
			FileWriter aWriter = new FileWriter(logName, true);
			try{
				aWriter.write(logMessage);
			}finally{
				aWriter.close(); // Flushes the file
			}
		}catch(IOException e){
			// TODO: We really should store this, or send event
		}
	}
}
