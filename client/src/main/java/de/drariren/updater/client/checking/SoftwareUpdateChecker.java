package de.drariren.updater.client.checking;

import de.drariren.updater.SoftwareType;
import de.drariren.updater.client.UpdaterController;

/**
 * The {@link SoftwareUpdateChecker} fetches version information from a remote software and calculates if
 * - an update is available {@link UpdateChecker#isRemoteNewer()}
 * - the app should be updated {@link UpdateChecker#shouldUpdate()}
 * - the app must be updated {@link UpdateChecker#mustUpdate()}
 */
public class SoftwareUpdateChecker implements UpdateChecker
{

	private final SoftwareType local;

	private final SoftwareType remote;

	private final int compared;

	private final UpdaterController updaterController;

	/**
	 * Null until softwareAvailable has been asked; afterwards it holds that answer for later
	 * calls.
	 */
	private Boolean shouldUpdate = null;

	/**
	 * Create a check for software updates.
	 *
	 * @param local the local version
	 * @param remote the remote version
	 * @param updaterController the controller that is called if the remote version is available in the GUI.
	 */
	public SoftwareUpdateChecker(SoftwareType local, SoftwareType remote, UpdaterController updaterController)
	{
		this.local = local;
		this.remote = remote;
		this.updaterController = updaterController;
		// Both local and remote must be non-null here, although compare itself accepts null
		// versions.
		this.compared = compare(local.getVersion(), remote.getVersion());
	}

	@Override
	public boolean isRemoteNewer()
	{
		return compared < 0;
	}

	@Override
	public boolean shouldUpdate()
	{

		if (mustUpdate())
		{
			// Mandatory updates skip the user question entirely.
			return true;
		}
		if (!isRemoteNewer())
		{
			return false;
		}
		// this method might be called multiple times, but we only want to call softwareAvailable once
		if (shouldUpdate == null)
		{
			UpdaterController.ShouldUpdateResult result = updaterController.softwareAvailable(local, remote);
			shouldUpdate = result == UpdaterController.ShouldUpdateResult.LOAD;
		}
		return shouldUpdate;
	}

	@Override
	public boolean mustUpdate()
	{
		// this has no mainClass, update will fail. Load the new full update
		if (local.getMainClass() == null)
		{
			// This forces an update even when the remote version is equal or older.
			return true;
		}

		return isRemoteNewer() && remote.isMandatory();
	}
}
