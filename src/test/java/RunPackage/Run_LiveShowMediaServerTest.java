/*
 * Tests the launcher with user.home pointed at a fresh temporary folder, checking the start
 * scripts it writes for each OS, the memory sizes it derives from physical memory, its folder
 * lookups and the execute-permission helper. System properties and the launcher's mutable statics
 * are snapshotted when each test instance is built and put back after each test, because the tests
 * change them. One test runs main end to end and confirms the written Linux script really
 * executes.
 */
package RunPackage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.EventQueue;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.util.EnumSet;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class Run_LiveShowMediaServerTest {

	/**
	 * JUnit gives each test a new empty folder, so the .MediaServer folder and start files of one
	 * test never meet another's.
	 */
	@TempDir
	Path home;

	/**
	 * The clone is taken before any test changes, so setProperties in restore also undoes the
	 * os.name, user.home and os.arch edits.
	 */
	private final Properties savedProperties = (Properties) System.getProperties().clone();
	private final long savedMax = Run_LiveShowMediaServer.DEFAULTSIZE_MAX_MB;
	private final float savedMaxPercentage = Run_LiveShowMediaServer.DEFAULT_MAXPERCENTAGE;
	private final float savedMinPercentage = Run_LiveShowMediaServer.DEFAULT_MINPERCENTAGE;
	private final long savedMaxMemory = Run_LiveShowMediaServer.s_MaxMemory;
	private final long savedMinMemory = Run_LiveShowMediaServer.s_MinMemory;
	private final String savedAddition = Run_LiveShowMediaServer.s_MediaServer_Instance_Addition;

	@BeforeEach
	void pointHomeAtTemporaryFolder()
	{
		System.setProperty("user.home", home.toString());
		System.setProperty("os.arch", "amd64");
	}

	@AfterEach
	void restore()
	{
		System.setProperties(savedProperties);
		Run_LiveShowMediaServer.DEFAULTSIZE_MAX_MB = savedMax;
		Run_LiveShowMediaServer.DEFAULT_MAXPERCENTAGE = savedMaxPercentage;
		Run_LiveShowMediaServer.DEFAULT_MINPERCENTAGE = savedMinPercentage;
		Run_LiveShowMediaServer.s_MaxMemory = savedMaxMemory;
		Run_LiveShowMediaServer.s_MinMemory = savedMinMemory;
		Run_LiveShowMediaServer.s_MediaServer_Instance_Addition = savedAddition;
	}

	private static String read(File p_File) throws Exception
	{
		return new String(Files.readAllBytes(p_File.toPath()), StandardCharsets.UTF_8);
	}

	private static String javaOptions(String p_Collector)
	{
		// Builds the expected options from the current sizes, e.g. min 2457 and max 3276 with G1
		// give "-Xms2457m -Xmx3276m -XX:+UseG1GC -XX:MaxNewSize=128m -jar" and the quoted jar
		// path.
		return "-Xms" + Run_LiveShowMediaServer.s_MinMemory + "m -Xmx" + Run_LiveShowMediaServer.s_MaxMemory + "m "
				+ p_Collector + " -jar \"" + Run_LiveShowMediaServer.getWorkingDirectory() + File.separator
				+ "LiveShow_MediaServer.jar\"";
	}

	@Test
	void mainWritesTheLinuxStartFileAndRunsIt() throws Exception
	{
		Path marker = home.resolve("started");
		// The addition is appended to the java line, so the shell runs touch and creates the
		// marker only if the script is executed.
		Run_LiveShowMediaServer.s_MediaServer_Instance_Addition = "; touch \"" + marker + "\"";
		Run_LiveShowMediaServer.main(new String[0]);
		// An empty task passed to invokeAndWait returns only after every event queued before it,
		// so any work main put on the AWT event queue is done.
		EventQueue.invokeAndWait(() -> {});

		Path startFile = home.resolve(".MediaServer/Run_LiveShowMediaServer_Linux.sh");
		Set<PosixFilePermission> perms = Files.getPosixFilePermissions(startFile);
		assertTrue(perms.contains(PosixFilePermission.OTHERS_EXECUTE) && perms.contains(PosixFilePermission.OWNER_EXECUTE), perms.toString());
		// Polls every 100 ms for up to 60 seconds, since the script may finish after main returns.
		for (int i = 0; i < 600 && !Files.exists(marker); i++)
		{
			Thread.sleep(100);
		}
		assertTrue(Files.exists(marker), "the start file was not run");
	}

	@Test
	void mainOnAnotherOSWritesAndStartsNothing() throws Exception
	{
		System.setProperty("os.name", "SunOS");
		Run_LiveShowMediaServer.main(new String[0]);
		EventQueue.invokeAndWait(() -> {});
		// SunOS gives OS group 0, and nothing, not even the user folder, may be created.
		assertFalse(Files.exists(home.resolve(".MediaServer")));
	}

	@Test
	void linuxStartFileReplacesTheOldOne() throws Exception
	{
		// Seeding the file with "old" lets the exact comparison below prove it is overwritten, not
		// appended to.
		Files.createDirectories(home.resolve(".MediaServer"));
		Files.writeString(home.resolve(".MediaServer/Run_LiveShowMediaServer_Linux.sh"), "old");
		File o_File = Run_LiveShowMediaServer.writeLinuxStartFile();
		assertEquals(home.resolve(".MediaServer/Run_LiveShowMediaServer_Linux.sh").toFile(), o_File);
		String n = System.lineSeparator();
		assertEquals("#!/bin/bash" + n + "cd \"" + Run_LiveShowMediaServer.getWorkingDirectory() + "\"" + n
				+ "java " + javaOptions("-XX:+UseG1GC -XX:MaxNewSize=128m") + " &", read(o_File));
	}

	@Test
	void linuxStartFileOnArmTakesConcMarkSweep() throws Exception
	{
		// On arm the script must use the concurrent mark sweep collector and carry no G1 option.
		System.setProperty("os.arch", "arm");
		String content = read(Run_LiveShowMediaServer.writeLinuxStartFile());
		assertTrue(content.endsWith("java " + javaOptions("-XX:+UseConcMarkSweepGC") + " &"), content);
		assertFalse(content.contains("G1GC"));
	}

	@Test
	void windowsAndMacStartFilesTakeTheExtraArguments() throws Exception
	{
		Run_LiveShowMediaServer.s_MediaServer_Instance_Addition = "-port 9000";
		String n = System.lineSeparator();
		File o_File = Run_LiveShowMediaServer.writeWindowsStartFile();
		String javaLine = javaOptions("-XX:+UseG1GC -XX:MaxNewSize=128m") + " -port 9000";
		assertEquals("Run_LiveShowMediaServer_Windows.bat", o_File.getName());
		// The Windows line has two spaces after "javaw.exe" and no change of folder, unlike the
		// Linux and Mac scripts.
		assertEquals("chcp 65001" + n + "start \"\" \"javaw.exe\"  " + javaLine + n + "exit", read(o_File));
		// The Mac file may run killall Terminal: it is only read here, never run. Started from main,
		// the script has no terminal, so killall must be skipped.
		o_File = Run_LiveShowMediaServer.writeMacStartFile();
		assertEquals("Run_LiveShowMediaServer_Mac.command", o_File.getName());
		assertEquals("#!/bin/bash" + n + "cd \"" + Run_LiveShowMediaServer.getWorkingDirectory() + "\"" + n
				+ "java " + javaLine + " &" + n + "if [ -t 1 ]; then killall Terminal; fi" + n + "exit", read(o_File));
	}

	@Test
	void memoryRecommendationsFloorAndCap()
	{
		long total = Run_LiveShowMediaServer.getTotalPhysicalMemorySize();
		Run_LiveShowMediaServer.calculateMemorySize();
		// Worked case: 8 GiB total gives 0.4 × 8192 = 3276 MB max and 0.3 × 8192 = 2457 MB min;
		// below 2,500,000,000 bytes the floor is 900 MB, otherwise 1500.
		long floor = total < 2500000000L ? 900 : 1500;
		assertEquals(Math.max(floor, (long) (total * 0.4f / (1024f * 1024f))), Run_LiveShowMediaServer.s_MaxMemory);
		assertEquals(Math.max(floor, (long) (total * 0.3f / (1024f * 1024f))), Run_LiveShowMediaServer.s_MinMemory);

		// With zero percentages and a 500 MB cap below the floor, the floor wins for both sizes.
		Run_LiveShowMediaServer.DEFAULT_MAXPERCENTAGE = 0f;
		Run_LiveShowMediaServer.DEFAULT_MINPERCENTAGE = 0f;
		Run_LiveShowMediaServer.DEFAULTSIZE_MAX_MB = 500;
		Run_LiveShowMediaServer.calculateMemorySize();
		assertEquals(floor, Run_LiveShowMediaServer.s_MaxMemory);
		assertEquals(floor, Run_LiveShowMediaServer.s_MinMemory);

		// With full percentages the 1600 MB cap bounds both sizes, provided total memory exceeds
		// 1600 MB.
		Run_LiveShowMediaServer.DEFAULT_MAXPERCENTAGE = 1f;
		Run_LiveShowMediaServer.DEFAULT_MINPERCENTAGE = 1f;
		Run_LiveShowMediaServer.DEFAULTSIZE_MAX_MB = 1600;
		Run_LiveShowMediaServer.calculateMemorySize();
		assertEquals(1600, Run_LiveShowMediaServer.s_MaxMemory);
		assertEquals(1600, Run_LiveShowMediaServer.s_MinMemory);
	}

	@Test
	void physicalMemoryInBytes()
	{
		long total = Run_LiveShowMediaServer.getTotalPhysicalMemorySize();
		long free = Run_LiveShowMediaServer.getFreePhysicalMemorySize();
		// Sizes are in bytes, so the machine must report over 100 MiB in total and free memory
		// within (0, total].
		assertTrue(total > 100L * 1024 * 1024, String.valueOf(total));
		assertTrue(free > 0 && free <= total, free + " of " + total);
	}

	@Test
	void foldersOfTheJarAndTheUser() throws Exception
	{
		// The working directory is the parent of the folder holding the classes, here target above
		// target/classes.
		assertEquals(new File("target").getAbsolutePath(), Run_LiveShowMediaServer.getWorkingDirectory());
		assertEquals(home.resolve(".MediaServer").toString(), Run_LiveShowMediaServer.getLiveShowUserPath());
		assertTrue(Files.isDirectory(home.resolve(".MediaServer")));
	}

	@Test
	void workingDirectoryWithSpacesIsDecoded() throws Exception
	{
		Path classes = Path.of(Run_LiveShowMediaServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		// A copy under a folder whose name has a space checks that the %20 in the code-source URL
		// is decoded.
		Path copy = home.resolve("a b/classes");
		Files.createDirectories(copy.getParent());
		try (Stream<Path> paths = Files.walk(classes))
		{
			for (Path o_Path : (Iterable<Path>) paths::iterator)
			{
				Files.copy(o_Path, copy.resolve(classes.relativize(o_Path).toString()));
			}
		}
		// With the platform loader as parent the class cannot come from the test classpath, so it
		// is loaded from the copy.
		try (URLClassLoader loader = new URLClassLoader(new URL[] { copy.toUri().toURL() }, ClassLoader.getPlatformClassLoader()))
		{
			Object directory = loader.loadClass("RunPackage.Run_LiveShowMediaServer").getMethod("getWorkingDirectory").invoke(null);
			assertEquals(home.resolve("a b").toString(), directory);
		}
	}

	@Test
	void executePermissionForOthersOnlyAndMissingFilePrinted() throws Exception
	{
		File o_File = Files.createFile(home.resolve("run.sh")).toFile();
		Run_LiveShowMediaServer.setPermission_Execute(o_File);
		// The expected set shows the helper replaces the new file's permissions with execute for
		// others alone.
		assertEquals(EnumSet.of(PosixFilePermission.OTHERS_EXECUTE), Files.getPosixFilePermissions(o_File.toPath()));

		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Output is captured because a missing file is reported by printing rather than by an
		// exception; finally restores the original stream.
		System.setOut(new PrintStream(printed, true));
		try
		{
			Run_LiveShowMediaServer.setPermission_Execute(home.resolve("missing").toFile());
		}
		finally
		{
			System.setOut(out);
		}
		assertTrue(printed.toString().contains("missing"), printed.toString());
	}

}
