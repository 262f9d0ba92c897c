package de.drariren.updater.client.checking;

import com.sun.istack.Nullable;

import de.drariren.updater.Logger;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Generic logic for checking updates and direct update properties
 */
public interface UpdateChecker
{

	/**
	 * Matched exactly and case-sensitively; a bare "snapshot" version ranks above every other
	 * version, while "x.y-SNAPSHOT" is handled below.
	 */
	String SNAPSHOT_VERSION = "snapshot";

	/**
	 * @return true, if the remote version is newer by semantic comparison
	 */
	boolean isRemoteNewer();

	/**
	 * During processing you might want to ask the user if loading should happen or not.
	 *
	 * @return true, if the version processing should be done.
	 */
	boolean shouldUpdate();

	/**
	 * The updater logic may decide that some updates should not be ignored ("mandatory") and don't ask
	 * the user whether handling should happen or not.
	 *
	 * @return true, if the remote version needs processing
	 */
	boolean mustUpdate();

	/**
	 * Compare two versions considering the following rules:
	 * - snapshots < release
	 * - major.minor<major.minor+1
	 * - 1.1<1.2 and 1.1<1.1.1
	 *
	 * @param version1 The first version to compare
	 * @param version2 The second version to compare
	 * @return a positive value if version1 is greater, 0 if they are considered equal, a negative value if version1 is less
	 */
	default int compare(String version1, String version2)
	{
		Integer nullCompared = compareNull(version1, version2);
		if (nullCompared != null)
		{
			return nullCompared;
		}
		// Runs before any parsing, so "snapshot" never reaches the numeric split.
		Integer snapshotCompared = compareSnapshot(version1, version2);
		if (snapshotCompared != null)
		{
			return snapshotCompared;
		}

		// The "-SNAPSHOT" suffix is stripped so only the numeric part is compared; it decides only
		// when all parts tie.
		Pattern snapshotPattern = Pattern.compile("^([\\d.]+)-SNAPSHOT$");
		Matcher matcher1 = snapshotPattern.matcher(version1);
		Matcher matcher2 = snapshotPattern.matcher(version2);

		boolean snapshot1 = matcher1.matches();
		boolean snapshot2 = matcher2.matches();

		if (snapshot1)
		{
			version1 = matcher1.group(1);
		}
		if (snapshot2)
		{
			version2 = matcher2.group(1);
		}

		// Split the versions into their major, minor, and patch components (or more)
		String[] split1 = version1.split("\\.");
		String[] split2 = version2.split("\\.");

		for (int i = 0; i < Integer.max(split1.length, split2.length); i++)
		{
			// if there is no split-part for an index, use -1.
			// non-numeric split-parts count as -1 as well
			int v1 = split1.length > i && split1[i].matches("^\\d+$") ? Integer.parseInt(split1[i]) : -1;
			int v2 = split2.length > i && split2[i].matches("^\\d+$") ? Integer.parseInt(split2[i]) : -1;

			int compared = Integer.compare(v1, v2);
			if (compared != 0)
			{
				return compared;
			}
			// if both are -1, the versions are considered equal
			if (v1 == -1 && v2 == -1)
			{
				// Returning here skips the snapshot tie-break and ignores later parts: "1.a.5" and
				// "1.b.7" compare as equal.
				return 0;
			}
		}

		// "1.2-SNAPSHOT" vs "1.2" gives Boolean.compare(false, true) = -1, so the snapshot is
		// older.
		return Boolean.compare(snapshot2, snapshot1); // true > false
	}

	@Nullable
	private Integer compareNull(String version1, String version2)
	{
		// Null is logged and sorts below any non-null version.
		if (version1 == null)
		{
			if (version2 == null)
			{
				Logger.error("Both versions are null. Returning 0");
				return 0;
			}
			Logger.error("version1 is null. Setting this as less");
			return -1;
		}
		else if (version2 == null)
		{
			Logger.error("version2 is null. Setting this as less");
			return 1;
		}
		return null;
	}

	@Nullable
	private Integer compareSnapshot(String version1, String version2)
	{
		if (Objects.equals(version1, SNAPSHOT_VERSION))
		{
			if (Objects.equals(version2, SNAPSHOT_VERSION))
			{
				return 0;
			}
			else
			{
				return 1;
			}
		}
		else if (Objects.equals(version2, SNAPSHOT_VERSION))
		{
			return -1;
		}
		return null;
	}
}
