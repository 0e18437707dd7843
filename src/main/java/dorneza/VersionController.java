/*
 * Builds the driver's version text from several parts: a fixed four-part version, a build number,
 * a revision number parsed from a keyword string, and the build time. The build time is the time
 * stamp of the manifest in the jar holding GsmModemDriver. getBuildVersion joins these parts, and
 * when the manifest time cannot be read, the time part is empty.
 */
package dorneza;

import dorneza.util.DateTimeFormatUtil;

import java.net.JarURLConnection;
import java.sql.Timestamp;

public class VersionController {
	
	private static final int MAJOR_VERSION = 1;
	private static final int MINOR_VERSION = 1;
	private static final int RELEASE_VERSION = 1;
	private static final int MODIFICATION = 2;
	private static final int BUILD = 1;
	
	
	private static final String VERSION = String.format("%d.%d.%d.%d", MAJOR_VERSION,MINOR_VERSION,RELEASE_VERSION,MODIFICATION);
	private static final String VERSION_AND_BUILD = String.format("%s.%d", VERSION,BUILD);
	
	
	//$LastChangedRevision: 14110 $
	
	private static final int REVISION = Integer.parseInt("$LastChangedRevision: 14110 $".replace("$LastChangedRevision:", "").
			replace("$", "").trim());
	
	/**
	 * Версия драйвера
	 */
	public static String getVersion(){
		return VERSION;
	}
	
	public static String getBuildVersion(){
		// Form is "v", version with build, revision in brackets, a dash, then the time text, which
		// may be empty.
		return String.format("v%s[%d]-%s", VERSION_AND_BUILD,REVISION,getBuildTimeText());
	}
	
	private static String getBuildTimeText(){
		Long buildTime = getBuildTime(GsmModemDriver.class);
		if (buildTime!=null) {
			Timestamp timestamp = new Timestamp(buildTime);
			return DateTimeFormatUtil.dateFirstFormat(timestamp);
		}
		else {
			return "";
		}
	}
	
	
	private static Long getBuildTime(Class<?> cl) {
		try {
			// For example "dorneza/GsmModemDriver.class", found through the system class
			// loader.
			String resourceName = cl.getName().replace('.', '/') + ".class";
			JarURLConnection jarConnection = (JarURLConnection) ClassLoader
					.getSystemResource(resourceName).openConnection();
			return jarConnection.getJarFile().getEntry("META-INF/MANIFEST.MF").getTime();
		} catch (Exception e) {
			// A class loaded from a directory rather than a jar fails the cast and lands here, so
			// no time is printed.
			return null;
		}
	}
}
