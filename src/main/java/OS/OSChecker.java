package OS;

public class OSChecker {

	/**
	 * Reads os.name when called: 1 for Windows, 2 for Linux, 3 for Mac OS, 0 for any other OS.
	 */
	static public int getOSGroupFlag()
	{
		String stringOSName = System.getProperty("os.name", "").toLowerCase();
		if (stringOSName.startsWith("windows"))
		{
			return 1;
		}
		if (stringOSName.startsWith("linux"))
		{
			return 2;
		}
		if (stringOSName.startsWith("mac"))
		{
			return 3;
		}
		return 0;
	}
	
	
	static public String getPathUserHomeDirectory()
	{
		return System.getProperty("user.home");
	}
	
	
	static public String getOSArchitecture()
	{
		return System.getProperty("os.arch");
	}

}
