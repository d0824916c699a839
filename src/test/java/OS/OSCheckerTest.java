/*
 * Checks that OSChecker reads os.name and user.home at each call, by changing the properties
 * between calls and restoring both after each test.
 */
package OS;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

public class OSCheckerTest {

	private final String stringOSName = System.getProperty("os.name");
	private final String stringHome = System.getProperty("user.home");

	@AfterEach
	void restore()
	{
		System.setProperty("os.name", stringOSName);
		System.setProperty("user.home", stringHome);
	}

	@Test
	void groupFlagHomeAndArchitectureFollowTheProperties()
	{
		// Only the lowercased prefix counts, so "SunOS" and "Darwin" both fall to 0.
		String[] names = { "Windows 10", "Linux", "Mac OS X", "SunOS", "Darwin" };
		int[] flags = { 1, 2, 3, 0, 0 };
		for (int i = 0; i < names.length; i++)
		{
			System.setProperty("os.name", names[i]);
			assertEquals(flags[i], OSChecker.getOSGroupFlag(), names[i]);
		}
		System.setProperty("user.home", "/tmp/some home");
		assertEquals("/tmp/some home", OSChecker.getPathUserHomeDirectory());
		// os.arch is left unchanged, so this only compares against the live value.
		assertEquals(System.getProperty("os.arch"), OSChecker.getOSArchitecture());
	}

}
