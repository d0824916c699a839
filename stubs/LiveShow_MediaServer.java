// Stand-in for LiveShow_MediaServer.jar, the media server that the launcher starts. It is not the
// media server: it appends one line to LiveShow_MediaServer.log in its working folder, with the JVM
// options it was started with and its own arguments, then exits.

import java.io.FileWriter;
import java.lang.management.ManagementFactory;
import java.util.Arrays;

public class LiveShow_MediaServer {

	public static void main(String[] args) throws Exception
	{
		try (FileWriter o_FileWriter = new FileWriter("LiveShow_MediaServer.log", true))
		{
			o_FileWriter.write("started with " + ManagementFactory.getRuntimeMXBean().getInputArguments()
					+ " arguments " + Arrays.toString(args) + System.lineSeparator());
		}
	}

}
