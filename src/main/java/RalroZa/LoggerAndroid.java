package RalroZa;

import android.annotation.SuppressLint;
import android.os.Environment;
import android.util.Log;

/**
 * Android logger class.  This writes all logging information to LogCat
 */

@SuppressLint({ "UseValueOf", "DefaultLocale", "SimpleDateFormat" })
public class LoggerAndroid extends LoggerBase  {
	
	private static final String TAG = "MiraServTerm";

	public LoggerAndroid(boolean log, String id, String fileName, long rollInterval){
		super(log,id,fileName,rollInterval);
	}
	
	@Override
	public void log(String message) {
		if (isLog){
			String fMessage;
			fMessage=formatLog(message);
			// Formatting also masks card data, so LogCat never sees raw track or PAN digits.
			Log.i(TAG,fMessage);
		}
	}
	
	// LogCat has no file of ours to roll, so this only records the roll request while logging is
	// on.
	@Override
	public void CheckRollLog() {
		if (!isLog){
			return;
		}
		
		log("Rolling Log... ");
	}

	@Override
	public String GetVersion() {
		return "MiraServAndroid_3_0_4";
	}
	
	/* Checks if external storage is available for read and write */
	private static boolean isExternalStorageWritable() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}
		return false;
	}

}
