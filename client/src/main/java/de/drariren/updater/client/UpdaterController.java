package de.drariren.updater.client;

import de.drariren.updater.InstallationType;
import de.drariren.updater.SoftwareType;
import de.drariren.updater.Step;
import de.drariren.updater.client.proxy.CoreController;

import java.io.IOException;
import java.net.URI;

/**
 * Observer of the update: Receives messages about its progress
 */
public interface UpdaterController extends CoreController
{

  enum ShouldUpdateResult
  {
    /**
     * The user confirmed that he wants to obtain the version shown in the remote update.xml.
     */
    LOAD,
    /**
     * The user decided to skip that version or declined to load it, if never asked. The local version may be run
     * instead.
     */
    RUN_LOCAL
  }

  enum ShouldReInstallResult
  {
    /**
     * User can accept reinstallation but decided to do this not in this session
     */
    NOT_YET,
    /**
     * User accepted reinstallation
     */
    REINSTALL
  }

  enum NoRemoteProjectResult
  {
    /**
     * The user canceled the progress or hasn't seen an offer to run a local installation.
     */
    QUIT,
    /**
     * The user decided to run the local version.
     */
    RUN_LOCAL
  }

  /**
   * Called when downloading begins.
   */
  void started();

  /**
   * Called, when downloading finished successfully.
   */
  void finished();

  /**
   * The updater will begin the next step.
   */
  void will(Step step);

  /**
   * The next step is done.
   */
  void did(Step step);

  /**
   * Call while transferring data to notify observers about the progress.
   *
   * @param step intentionally passed here
   * @param completed bytes written
   * @param all bytes to write
   */
  void progress(Step step, long completed, long all);

  /**
   * Notify about an error, if an error stops the download.
   *
   * @param throwable the stopping error
   * @param updateXmlUrl url of the update.xml, null if no URL should be displayed
   */
  void errored(Throwable throwable, URI updateXmlUrl);

  /**
   * Notify that everything is up to date.
   */
  void upToDate();

  /**
   * Offer to upgrade to a newer software version or even force such upgrade.
   *
   * @param localSoftware describing currently installed version
   * @param remoteSoftware describing currently available version
   * @return state to act on, contains user's decision in case of a voluntary software
   */
  ShouldUpdateResult softwareAvailable(SoftwareType localSoftware, SoftwareType remoteSoftware);

  /**
   * An {@link IOException} was thrown during retrieval of the update.xml via HTTP(S).
   *
   * @param cause the thrown error
   * @param canRunLocal true iff there is a local installation, which can be {@link ApplicationStarter#run} ed.
   * @param updateXmlUrl URL where caller tried to retrieve update.xml
   * @return answer from user
   */
  NoRemoteProjectResult errorNoRemoteProject(IOException cause,
                                             boolean canRunLocal,
                                             URI updateXmlUrl);

  /**
   * Called when the transport of the remote installation failed, but the local can still be executed.
   *
   * @param cause the thrown error
   * @param localExecOnly when true, current local version is not up to date. Executing the local version despite this
   *          could be problematic.
   * @param updateXmlUrl url of the update.xml, null if no URL should be displayed
   * @return whether the local installation should be started or not
   */
  boolean errorLoadingRemoteProject(IOException cause, boolean localExecOnly, URI updateXmlUrl);

  /**
   * Retrieve the error that stopped the update, if any.
   *
   * @return the thrown error
   */
  Throwable getCause();

  /**
   * Updater hands this listener both to ArtefactUpdater for downloads and to Progress for local
   * verification.
   */
  ProgressListener getProgressListener();

  void lock();

  /**
   * Updater checks this before calling lock; true means another instance already runs, and its
   * arguments go to storeArgumentsForAlreadyStartedApp.
   */
  boolean isLocked();

  /**
   * Hands the given arguments to the implementing {@link UpdaterController} when an application, which is already
   * running, is requested to start again.
   *
   * @return true if a new instance of the application should be started, false otherwise.
   */
  boolean storeArgumentsForAlreadyStartedApp(String[] args);

  /**
   * During start of the main-application the given parameters are processed by this method.
   * <p>
   * Some implementations need to have this possibility to process parameters. It can also be used to define defaults
   * or overwrite otherwise predetermined parameters.
   *
   * @param args the given parameters e.g. those received when the {@link ApplicationStarter} is invoked.
   * @return the post-processed parameters
   */
  String[] processParameters(String[] args);

  /**
   * Called from a shutdown hook that Updater registers in lock, so it runs on a separate thread at
   * JVM exit.
   */
  void unlock();

  ShouldReInstallResult installerAvailable(InstallationType localInstaller, InstallationType remoteInstaller);

  ShouldReInstallResult installerMandatory(InstallationType localInstaller, InstallationType remoteInstaller);

  String getUpdateFilename() throws IOException;

  /**
   * Updater calls this in a finally block after update, but not when another instance already held
   * the lock.
   */
  void quit();

  /**
   * Asks whether the updater should reset the {@link java.net.ProxySelector} to its default before launching the
   * application.
   *
   * @return whether to unset the user proxy
   */
  boolean resetProxySelector();
}
