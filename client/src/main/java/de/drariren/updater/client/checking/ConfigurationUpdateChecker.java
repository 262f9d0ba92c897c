package de.drariren.updater.client.checking;

import de.drariren.updater.ConfigurationType;

import java.util.Objects;

/**
 * The {@link ConfigurationUpdateChecker} fetches version information from a remote configuration and calculates if
 * - an update is available {@link UpdateChecker#isRemoteNewer()}
 * - the app should be updated {@link UpdateChecker#shouldUpdate()}
 * - the app must be updated {@link UpdateChecker#mustUpdate()}
 * This class doesn't use {@link UpdateChecker#compare(String, String)}; any differing remote version counts as newer.
 */
public class ConfigurationUpdateChecker implements UpdateChecker
{

	private final boolean equal;

	private final boolean remoteExists;

	/**
	 * Create a check for configuration updates.
	 *
	 * @param local the local version
	 * @param remote the remote version
	 */
	public ConfigurationUpdateChecker(ConfigurationType local, ConfigurationType remote)
	{
		this.remoteExists = remote != null;

		if (local == null || remote == null)
		{
			// With a null side, versions count as equal only if both are null, so a missing local
			// configuration with a present remote counts as an update.
			equal = local == remote;
			return;
		}

		equal = Objects.equals(local.getVersion(), remote.getVersion());
	}

	@Override
	public boolean isRemoteNewer()
	{
		// A missing remote never counts as newer, although equal is false when only the local side
		// exists.
		return !equal && remoteExists;
	}

	@Override
	public boolean shouldUpdate()
	{
		return mustUpdate();
	}

	@Override
	public boolean mustUpdate()
	{
		return isRemoteNewer();
	}
}
