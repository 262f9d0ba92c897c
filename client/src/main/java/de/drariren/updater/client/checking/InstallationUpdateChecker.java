package de.drariren.updater.client.checking;

import de.drariren.updater.InstallationType;
import de.drariren.updater.client.UpdaterController;

/**
 * The {@link InstallationUpdateChecker} fetches version information from a remote installerinformation and calculates if
 * - an update is available {@link UpdateChecker#isRemoteNewer()}
 * - the app should be updated {@link UpdateChecker#shouldUpdate()}
 * - the app must be updated {@link UpdateChecker#mustUpdate()}
 */
public class InstallationUpdateChecker implements UpdateChecker
{

	private final InstallationType local;

	private final InstallationType remote;

	private final int compared;

	private final UpdaterController updaterController;

	/**
	 * Null until installerAvailable has been asked; afterwards it holds that answer for later
	 * calls.
	 */
	private Boolean shouldUpdate;

	/**
	 * Create a check for installer updates.
	 *
	 * @param local the local version
	 * @param remote the remote version
	 * @param updaterController the controller that is called if the remote version may be installed in the GUI.
	 */
	public InstallationUpdateChecker(InstallationType local, InstallationType remote, UpdaterController updaterController)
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
			// Unlike the optional case, the controller is asked again on every call; only
			// REINSTALL counts as consent.
			UpdaterController.ShouldReInstallResult result = updaterController.installerMandatory(local, remote);
			return result == UpdaterController.ShouldReInstallResult.REINSTALL;
		}
		else if (isRemoteNewer())
		{
			// this method might be called multiple times, but we only want to call installerAvailable once
			if (shouldUpdate == null)
			{
				UpdaterController.ShouldReInstallResult result = updaterController.installerAvailable(local, remote);
				shouldUpdate = result == UpdaterController.ShouldReInstallResult.REINSTALL;
			}
			return shouldUpdate;

		}
		else
		{
			// the update should not happen
			return false;
		}
	}

	@Override
	public boolean mustUpdate()
	{
		// A null mandatory flag counts as not mandatory.
		return isRemoteNewer() && Boolean.TRUE.equals(remote.isMandatory());
	}
}
