/*
 * Writes a start script for the current operating system into a ".MediaServer" folder under the
 * user's home directory, then runs that script to start the media server jar with a heap size
 * based on physical memory. main schedules the work on the AWT event thread and chooses a writer
 * from the OSChecker group flag. Each writer first calls calculateMemorySize, which fills the
 * shared static s_MinMemory and s_MaxMemory used for -Xms and -Xmx, and getWorkingDirectory, which
 * gives the jar's folder. A writer returns the script file, or null on failure, in which case
 * nothing is launched.
 */
package RunPackage;

import OS.OSChecker;

import com.sun.management.OperatingSystemMXBean;

import java.awt.EventQueue;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.lang.management.ManagementFactory;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.HashSet;
import java.util.Set;

public class Run_LiveShowMediaServer {

	//--------------------------------------------------------------------------------
	//
	//  Memory   minimum-maximum (recommandations)
	//
	//--------------------------------------------------------------------------------
	static public long DEFAULTSIZE_MIN_MB = 1500;
	/**
	 * Zero turns off the upper cap: calculateMemorySize clamps to this value only when it is
	 * greater than zero.
	 */
	static public long DEFAULTSIZE_MAX_MB = 0;
	//
	static public long DEFAULTSIZE_SMALLMIN_MB = 900;
	/**
	 * Fractions of total physical memory, turned into megabytes for -Xmx and -Xms.
	 */
	static public float DEFAULT_MAXPERCENTAGE = 0.4f;
	static public float DEFAULT_MINPERCENTAGE = 0.3f;
	
	/**
	 * These hold 900 MB only until calculateMemorySize overwrites both.
	 */
	static public long s_MaxMemory = DEFAULTSIZE_SMALLMIN_MB;
	static public long s_MinMemory = DEFAULTSIZE_SMALLMIN_MB;
	
	/**
	 * When not null, it is appended verbatim and unquoted after the jar path in every script, so
	 * it reaches the server as extra command-line arguments.
	 */
	static public String s_MediaServer_Instance_Addition = null;
	

	public static void main(String[] args) {
    
        EventQueue.invokeLater(new Runnable()
        {
            public void run()
            {
            	// Environment
            	File o_RunFile = null;
            	// Flag 1 selects the Windows batch file, 2 the Linux shell script and 3 the Mac
            	// .command file; any other value leaves o_RunFile null, so nothing runs.
            	int intOSGroupFlag = OSChecker.getOSGroupFlag();
            
            	switch(intOSGroupFlag)
    			{
    				case 1:
    					o_RunFile = writeWindowsStartFile();
    					break;
    				case 2:
    					o_RunFile = writeLinuxStartFile();
    					break;
    				case 3:
    					o_RunFile = writeMacStartFile();
    					break;
    				default:
    					break;
    			}
            	
            	// Out
            	if ( o_RunFile == null)
            	{
            		return;
            	}
            	
            	// Run
            	try
            	{
            		switch(intOSGroupFlag)
        			{
        				case 2:
        					// ownerOnly is false, so execute permission is requested for all
        					// users, not only the owner.
        					o_RunFile.setExecutable(true, false);
        					// Running the script through bash does not depend on the file's
        					// execute bit or its shebang line.
        					Runtime.getRuntime().exec(new String[] { "bash", o_RunFile.getPath() });
        					break;
        				default:
        					o_RunFile.setExecutable(true, false);
        					// Flags 1 and 3 land here, and the script path is started directly as
        					// a command; the process is not waited for.
        					Runtime.getRuntime().exec(new String[] { o_RunFile.getPath() });
        					break;
        			}
            	}
            	catch(Exception e)
            	{
            		System.out.println(e);
            		return;
            	}
            	
            	// End
                return;
            }
        });
		
	}
	
	
	
	public static String getWorkingDirectory()
	{
		// This is the location the class was loaded from, normally the jar file, so its parent is
		// the folder holding the jar; for example, "/opt/app/Launcher.jar" gives "/opt/app".
		URL urlWorkingDirectory = Run_LiveShowMediaServer.class.getProtectionDomain().getCodeSource().getLocation();
		String stringWorkingDirectory = urlWorkingDirectory.getFile();
		try
		{
			 // The URL path is percent-encoded, for example a space as %20, while a plus sign is
			 // kept as it is. If decoding fails, the raw path is used.
			 stringWorkingDirectory = URLDecoder.decode(stringWorkingDirectory.replace("+", "%2B"), "UTF-8");
		}
		catch(Exception e)
		{
			// Nothing
		}
        return new File(stringWorkingDirectory).getParent();
	}
	
	
	public static String getLiveShowUserPath()
	{
		// For example, a home of "/home/u" gives "/home/u/.MediaServer".
		StringBuffer o_StringBuffer = new StringBuffer();
		o_StringBuffer.append(OSChecker.getPathUserHomeDirectory());
		o_StringBuffer.append(File.separator);
		o_StringBuffer.append(".MediaServer");
		
		String stringLiveShowUserDirectory = o_StringBuffer.toString();
		
		File o_File = new File(stringLiveShowUserDirectory);
		
		if (o_File.exists()!=true)
		{
			// create the directory
			try
			{
				// mkdir creates only the last directory level and reports failure by returning
				// false, which is ignored here; the path is returned either way.
				o_File.mkdir();
			}
			catch(Exception e)
			{
				// Nothing
			}
		}
		return  stringLiveShowUserDirectory;
	}
	
	
	
	
	public static long getTotalPhysicalMemorySize() 
	{
		// The cast to the com.sun.management interface exposes physical-memory sizes in bytes,
		// which the java.lang.management interface lacks.
		OperatingSystemMXBean operatingSystemMXBean = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
	    return operatingSystemMXBean.getTotalPhysicalMemorySize();
	}
	
	
	public static long getFreePhysicalMemorySize() 
	{
		OperatingSystemMXBean operatingSystemMXBean = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
	    return operatingSystemMXBean.getFreePhysicalMemorySize();
	}
	
	
	
	
	/**
	 * Example with 8 GiB (8589934592 bytes): max is 8589934592*0.4/1048576 = 3276.8, cut to 3276
	 * MB, and min is 2457 MB. Both exceed the 1500 MB floor, and the cap is off, so they stay.
	 * With 2 GiB: 819 and 614 fall below the 900 MB floor, so both become 900.
	 */
	public static void calculateMemorySize()
	{
		// The arithmetic is done in float and cast to long, which truncates the fraction of a
		// megabyte.
		final float floatMB = 1024*1024;
		
		// FIRST : get memory information
		long longTotalMemory = getTotalPhysicalMemorySize();
		getFreePhysicalMemorySize();
		
		// Default values
		s_MaxMemory = (long)(longTotalMemory*DEFAULT_MAXPERCENTAGE/ floatMB);
		s_MinMemory = (long)(longTotalMemory*DEFAULT_MINPERCENTAGE/ floatMB);
		
		// Check model
		long longMinSize = 0;
		// The threshold is decimal bytes, 2,500,000,000, not 2.5 GiB.
		if (longTotalMemory < (2500000000l )) // 2.5 GB
		{
			longMinSize = DEFAULTSIZE_SMALLMIN_MB;
		}
		else
		{
			longMinSize = DEFAULTSIZE_MIN_MB;
		}
		
		// Minimum value
		if (s_MinMemory < longMinSize)
		{
			s_MinMemory = longMinSize;
		}
		else
		{
			if (DEFAULTSIZE_MAX_MB > 0)
			{
				if (s_MinMemory > DEFAULTSIZE_MAX_MB)
				{
					// Too much recommendation : fix it
					s_MinMemory = DEFAULTSIZE_MAX_MB;
				}
			}
		}
		
		// Maximum value
		if (s_MaxMemory < longMinSize)
		{
			s_MaxMemory = longMinSize;
		}
		else
		{
			if (DEFAULTSIZE_MAX_MB > 0)
			{
				if (s_MaxMemory > DEFAULTSIZE_MAX_MB)
				{
					// Too much recommendation : fix it
					s_MaxMemory = DEFAULTSIZE_MAX_MB;
				}
			}
		}
	}
	
	
	

	public static void setPermission_Execute(File p_File)
	{
		// Files.setPosixFilePermissions replaces the whole permission set, so afterwards the file
		// has only others-execute; on a file system without POSIX support the exception is caught
		// and its message printed.
		Set<PosixFilePermission> perms = new HashSet<>();
        perms.add(PosixFilePermission.OTHERS_EXECUTE);
        try 
        {
            Files.setPosixFilePermissions(p_File.toPath(), perms);
        }
        catch (Exception e) 
        {
            System.out.println(e.getMessage());
        }
	}

	
	public static File writeWindowsStartFile()
	{
			String stringLiveShowUserPath = getLiveShowUserPath();
			String stringFileName = stringLiveShowUserPath + File.separator + "Run_LiveShowMediaServer_Windows.bat";
			
			File o_File = new File(stringFileName);
			// Any previous script is removed so the new one reflects the current memory sizes and
			// arguments.
			if ( o_File.exists() )
			{
				o_File.delete();
			}
			
			
			// -Xmx[size]   maximum RAM used.
			// -XX:+UseG1GC  G1 garbage collector (more smart)
			// -XX:MaxNewSize=128m  maximum size of the young generation
			
			try
			{
				calculateMemorySize();
				String stringWorkingDirectory = getWorkingDirectory();
				
				
				StringBuilder o_StringBuilder = new StringBuilder();
				// Code page 65001 makes the console read the UTF-8 file correctly, so non-ASCII
				// characters in the jar path survive.
				o_StringBuilder.append("chcp 65001");
				o_StringBuilder.append(System.lineSeparator());
				// start takes its first quoted argument as the window title, so the empty "" keeps
				// "javaw.exe" from being used as the title; javaw runs without a console window.
				o_StringBuilder.append("start \"\" \"javaw.exe\" ");
				o_StringBuilder.append(" -Xms"+String.valueOf(s_MinMemory)+"m -Xmx"+String.valueOf(s_MaxMemory)+"m -XX:+UseG1GC -XX:MaxNewSize=128m -jar \""+stringWorkingDirectory+File.separator+
						"LiveShow_MediaServer.jar"+"\"");
				if (s_MediaServer_Instance_Addition != null)
				{
					o_StringBuilder.append(" ");
					o_StringBuilder.append(s_MediaServer_Instance_Addition);
				}
				o_StringBuilder.append(System.lineSeparator());
				// exit closes the console window that ran the batch file once javaw has been
				// started.
				o_StringBuilder.append("exit");
				
				// Any exception while building or writing, including failures from memory lookup
				// or file creation, makes the method return null.
				o_File.createNewFile();
	            try (FileOutputStream o_FileOutputStream = new FileOutputStream(o_File);
	            	OutputStreamWriter o_OutputStreamWriter = new OutputStreamWriter(o_FileOutputStream, "UTF-8"))
	            {
	            	o_OutputStreamWriter.write(o_StringBuilder.toString());
	            	o_OutputStreamWriter.flush();
	            }
			}
			catch(Exception e)
			{
				return null;
			}
			
			// Check
			if (o_File.exists()!=true)
			{
				return null;
			}
			
			// Ok
			return o_File;
	}
	
	
	
	

	public static File writeMacStartFile()
	{
			String stringLiveShowUserPath = getLiveShowUserPath();
			String stringFileName = stringLiveShowUserPath + File.separator + "Run_LiveShowMediaServer_Mac.command";
			
			File o_File = new File(stringFileName);
			if ( o_File.exists() )
			{
				o_File.delete();
			}
			
							
			try
			{
				calculateMemorySize();
				String stringWorkingDirectory = getWorkingDirectory();
				
				
				StringBuilder o_StringBuilder = new StringBuilder();
				o_StringBuilder.append("#!/bin/bash");
				o_StringBuilder.append(System.lineSeparator());
				// Changing into the jar's folder lets the server resolve relative paths against
				// its own directory.
				o_StringBuilder.append("cd "+"\""+stringWorkingDirectory+"\"");
				o_StringBuilder.append(System.lineSeparator());
				o_StringBuilder.append("java -Xms"+String.valueOf(s_MinMemory)+"m -Xmx"+String.valueOf(s_MaxMemory)+"m -XX:+UseG1GC -XX:MaxNewSize=128m -jar \""+stringWorkingDirectory+File.separator+
						"LiveShow_MediaServer.jar"+"\"");
				if (s_MediaServer_Instance_Addition != null)
				{
					o_StringBuilder.append(" ");
					o_StringBuilder.append(s_MediaServer_Instance_Addition);
				}
				// Putting java in the background lets the script reach killall, which quits the
				// whole Terminal application and not only this window. It runs only when the script
				// has a terminal of its own, so a start from main leaves Terminal alone.
				o_StringBuilder.append(" &");
				o_StringBuilder.append(System.lineSeparator());
				o_StringBuilder.append("if [ -t 1 ]; then killall Terminal; fi");
				o_StringBuilder.append(System.lineSeparator());
				o_StringBuilder.append("exit");
				
				o_File.createNewFile();
	            try (FileOutputStream o_FileOutputStream = new FileOutputStream(o_File);
	            	OutputStreamWriter o_OutputStreamWriter = new OutputStreamWriter(o_FileOutputStream, "UTF-8"))
	            {
	            	o_OutputStreamWriter.write(o_StringBuilder.toString());
	            	o_OutputStreamWriter.flush();
	            }
			}
			catch(Exception e)
			{
				return null;
			}
			
			// Check
			if (o_File.exists() != true)
			{
				return null;
			}
					
			// Ok
			return o_File;

	}
	
	
	

	public static File writeLinuxStartFile()
	{
			String stringLiveShowUserPath = getLiveShowUserPath();
			String stringFileName = stringLiveShowUserPath + File.separator + "Run_LiveShowMediaServer_Linux.sh";
			
			File o_File = new File(stringFileName);
			if ( o_File.exists() )
			{
				o_File.delete();
			}
			
			// -Xmx[size]   maximum RAM used.
			// -XX:+UseG1GC  G1 garbage collector (more smart)
			// -XX:MaxNewSize=128m  maximum size of the young generation
			
			try
			{
				calculateMemorySize();
				String stringWorkingDirectory = getWorkingDirectory();
				
				StringBuilder o_StringBuilder = new StringBuilder();
				o_StringBuilder.append("#!/bin/bash");
				o_StringBuilder.append(System.lineSeparator());
				o_StringBuilder.append("cd \"");
				o_StringBuilder.append(stringWorkingDirectory);
				o_StringBuilder.append("\"");
				o_StringBuilder.append(System.lineSeparator());
				
				// ARM : concurrent mark sweep collector
				if (OSChecker.getOSArchitecture().toLowerCase().contains("arm"))
				{
					o_StringBuilder.append("java -Xms"+String.valueOf(s_MinMemory)+"m -Xmx"+String.valueOf(s_MaxMemory)+"m -XX:+UseConcMarkSweepGC -jar "+"\""+stringWorkingDirectory+File.separator+
							"LiveShow_MediaServer.jar"+"\"");
				}
				else
				{
					o_StringBuilder.append("java -Xms"+String.valueOf(s_MinMemory)+"m -Xmx"+String.valueOf(s_MaxMemory)+"m -XX:+UseG1GC -XX:MaxNewSize=128m -jar "+"\""+stringWorkingDirectory+File.separator+
							"LiveShow_MediaServer.jar"+"\"");
				}
				if (s_MediaServer_Instance_Addition != null)
				{
					o_StringBuilder.append(" ");
					o_StringBuilder.append(s_MediaServer_Instance_Addition);
				}
				// The trailing ampersand puts java in the background, so the bash process started
				// by main can exit while the server keeps running.
				o_StringBuilder.append(" &");
				
				o_File.createNewFile();
	            try (FileOutputStream o_FileOutputStream = new FileOutputStream(o_File);
	            	OutputStreamWriter o_OutputStreamWriter = new OutputStreamWriter(o_FileOutputStream,"UTF-8"))
	            {
	            	o_OutputStreamWriter.write(o_StringBuilder.toString());
	            	o_OutputStreamWriter.flush();
	            }
			}
			catch(Exception e)
			{
				return null;
			}
			
			// Check
			if (o_File.exists()!=true)
			{
				return null;
			}
			
			
			// Ok
			return o_File;

	}

}
