/*
 * Detects macOS, ARM architecture and the OS major and medium version once at class load, and
 * loads native libraries only on macOS. Loading first tries an architecture-suffixed name on the
 * normal library path; on a link error it copies the matching bundled .dylib resource into a fresh
 * temp directory, loads it by absolute path, then removes the copy.
 */
package de.selsaren.lib.axjlib.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class OS
{
	public static final boolean IS_MAC_OS_X = System.getProperty("os.name", "").toUpperCase().indexOf("MAC") >= 0;
	private static final String ARCHITECTURE = System.getProperty("os.arch", "").toLowerCase();
	public static final boolean IS_ARM = ARCHITECTURE.contains("arm") || ARCHITECTURE.contains("aarch");
	
	public static int MAJOR_VERSION;
	public static int MEDIUM_VERSION;

	/**
	 * Both fields stay 0 when os.version is absent.
	 */
	static
	{
		final int[] versions = getOSVersion();
		MAJOR_VERSION = versions[0];
		MEDIUM_VERSION = versions[1];
	}
	
	/**
	 * "10.15.7" gives {10, 15}; "11" gives {11, 0}, because the missing part throws and is
	 * swallowed; a non-numeric part also stays 0.
	 */
	private static int[] getOSVersion()
	{
		final int[] result = new int[2];
		
		final String osVersion = System.getProperty("os.version");
		if(osVersion != null)
		{
			final String[] versionParts = osVersion.split("\\.");
			for(int i = 0; i < result.length; i++)
			{
				try
				{
					result[i] = Integer.parseInt(versionParts[i]);
				}
				catch(Exception e)
				{
				}				
			}
		}

		return result;
	}

	public static void loadLibrary(final String libName)
	{
		if(IS_MAC_OS_X)
		{
			// For example "foo" on ARM becomes "foo-arm64".
			final String archLibName = getArchLibName(libName);
			try
			{
				load(archLibName);
			}
			catch(final UnsatisfiedLinkError e)
			{
				try
				{
					extractAndLoad(archLibName);
				}
				catch(final IOException ioEx)
				{
					// I/O failures are printed and the link error goes on; a missing resource propagates as
					// IllegalArgumentException.
					System.err.println(ioEx);
					throw e;
				}
			}
		}
		else
		{
			System.out.printf("Skipping loading %s on non-macOS system: %s", libName, System.getProperty("os.name"));
		}
	}

	private static void load(final String libName)
	{
		// A name containing a separator, such as the absolute path from extractAndLoad, is loaded
		// as a file; a bare name is mapped to a platform file name and searched on
		// java.library.path.
		if(libName.indexOf(File.separator) > -1)
		{
			System.load(libName);
		}
		else
		{
			System.loadLibrary(libName);
		}
	}

	private static void extractAndLoad(final String libName) throws IOException
	{
		final String fullName = "lib" + libName + ".dylib";

		final String tempDir = System.getProperty("java.io.tmpdir");
		// The nanoTime suffix gives each call its own directory, so mkdir fails only if that name
		// already exists.
		final File tempLibDir = new File(tempDir, libName + "-" + System.nanoTime());
		if(!tempLibDir.mkdir())
		{
			throw new IOException("Could not create temp dir " + tempLibDir.getName());
		}
		final File libFile = new File(tempLibDir, fullName);

		try
		{
			// A missing resource yields a null stream, which Files.copy rejects with
			// NullPointerException.
			try(InputStream is = OS.class.getResourceAsStream("/" + fullName))
			{
				Files.copy(is, libFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		catch(final IOException ioEx)
		{
			libFile.delete();
			tempLibDir.delete();
			throw ioEx;
		}
		catch(final NullPointerException npEx)
		{
			// the library is not bundled as a resource
			libFile.delete();
			tempLibDir.delete();
			throw new IllegalArgumentException("Lib " + fullName + " could not be found.");
		}

		try
		{
			load(libFile.getAbsolutePath());
		}
		finally
		{
			// When deletion must wait, the file is registered before its directory, because
			// deleteOnExit removes entries in reverse order of registration.
			if(libFile.delete())
			{
				if(!tempLibDir.delete())
				{
					tempLibDir.deleteOnExit();
				}
			}
			else
			{
				libFile.deleteOnExit();
				tempLibDir.deleteOnExit();
			}
		}
	}

	private static String getArchLibName(final String libName)
	{
		// Any non-ARM architecture maps to x86_64.
		final String arch = IS_ARM ? "arm64" : "x86_64";
		return libName + "-" + arch;
	}
}
