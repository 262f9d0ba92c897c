/*
 * Checks the version comparison the update checkers share and when each checker requires an
 * update.
 */
package de.drariren.updater.client.checking;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.drariren.updater.ConfigurationType;
import de.drariren.updater.SoftwareType;

import org.junit.jupiter.api.Test;

class UpdateCheckerTest
{
	/**
	 * Null local and remote types are enough here, since only compare is used on this checker.
	 */
	private final UpdateChecker checker = new ConfigurationUpdateChecker(null, null);

	@Test
	void versionsCompareByTheirNumbersWithSnapshotsBeforeReleases()
	{
		// Parts compare as numbers, so 1.10 comes after 1.9, and with the same prefix the longer
		// version is later. A SNAPSHOT comes before its release but after lower releases, a
		// non-numeric version counts as higher than 9.9, and null counts as lowest.
		assertTrue(checker.compare("1.1", "1.2") < 0);
		assertTrue(checker.compare("1.10", "1.9") > 0);
		assertTrue(checker.compare("1.1", "1.1.1") < 0);
		assertTrue(checker.compare("1.2-SNAPSHOT", "1.2") < 0);
		assertTrue(checker.compare("1.2-SNAPSHOT", "1.1") > 0);
		assertTrue(checker.compare("snapshot", "9.9") > 0);
		assertTrue(checker.compare(null, "1.0") < 0);
		assertEquals(0, checker.compare("1.0", "1.0"));
	}

	@Test
	void aSoftwareWithoutMainClassMustUpdateAndAChangedConfigurationVersionCounts()
	{
		SoftwareType empty = new SoftwareType();
		SoftwareType remote = new SoftwareType();
		remote.setVersion("1.0");
		// A local software without a version or main class must update to any remote one.
		assertTrue(new SoftwareUpdateChecker(empty, remote, null).mustUpdate());

		ConfigurationType local = new ConfigurationType();
		local.setVersion("12");
		ConfigurationType changed = new ConfigurationType();
		changed.setVersion("11");
		// A different configuration version forces an update even when it is lower, as with 11
		// after 12.
		assertTrue(new ConfigurationUpdateChecker(local, changed).mustUpdate());
		assertFalse(new ConfigurationUpdateChecker(local, local).mustUpdate());
	}
}
