package RalroZa;

/**
 * Basic factory to create different logger based on runtime platform
 *
 */
public class MiraLogFactory {
	public static LoggerBase CreateLogger(boolean log, String id, String fileName, long rollInterval){
		String os=System.getProperty("java.vendor.url");
		
		// Runtimes whose vendor URL mentions android get the LogCat logger; all others write to a
		// file.
		if (os.matches(".*android.*")){
			return new LoggerAndroid(log, id, fileName, rollInterval);
		}else{
			return new LoggerStandard(log, id, fileName, rollInterval);
		}
	}
}
