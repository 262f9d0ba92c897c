/*
 * Maps the JVM's os.arch and os.name properties to the ArchType and OSType enums.
 */
package de.drariren.updater.utils;

import de.drariren.updater.ArchType;
import de.drariren.updater.Logger;
import de.drariren.updater.OSType;

import java.util.Arrays;
import java.util.Optional;

public class SystemEnvironment
{

	private SystemEnvironment()
	{

	}


	public static ArchType currentArchType()
	{
		String osArch = System.getProperty("os.arch");
		// The aarch64 check comes first because "aarch64" also contains "64".
		if (osArch.toLowerCase().contains("aarch64"))
		{
			return ArchType.AARCH_64;
		}
		if (osArch.contains("64"))
		{
			return ArchType.B_64;
		}

		// Architectures without "64" in their name, such as "x86", return null.
		return null;
	}


	public static OSType currentOSType()
	{
		String osName = System.getProperty("os.name").toLowerCase();
		// The first constant in declaration order whose lowercase name occurs in os.name wins.
		Optional<OSType> match = Arrays.stream(OSType.values()).filter(os -> osName.contains(os.name().toLowerCase())).findFirst();
		if (match.isPresent())
		{
			Logger.debug("OSType: " + osName);
			return match.get();
		}
		Logger.error("Unknown os type: " + osName + ". Falling back to " + OSType.LINUX.value());
		return OSType.LINUX;
	}
}
