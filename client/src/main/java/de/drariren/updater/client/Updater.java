package de.drariren.updater.client;

import de.drariren.updater.Logger;
import de.drariren.updater.OSType;
import de.drariren.updater.Project;
import de.drariren.updater.ProjectType;
import de.drariren.updater.Step;
import de.drariren.updater.SystemPropertyKey;
import de.drariren.updater.Utils;
import de.drariren.updater.client.checking.ConfigurationUpdateChecker;
import de.drariren.updater.client.checking.InstallationUpdateChecker;
import de.drariren.updater.client.checking.SoftwareUpdateChecker;
import de.drariren.updater.client.gui.DefaultGUIUpdateController;
import de.drariren.updater.client.proxy.ProxyConstants;
import de.drariren.updater.client.security.ProjectVerifier;
import de.drariren.updater.fetching.LocalProjectFetcher;
import de.drariren.updater.fetching.RemoteProjectFetcher;
import de.drariren.updater.utils.FileSystemUtils;
import de.drariren.updater.utils.SystemEnvironment;

import javax.xml.bind.JAXBException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Stream;

import javax.xml.stream.XMLStreamException;

import org.xml.sax.SAXException;

/**
 * Drives one run: locks against parallel runs, reads the local and remote update descriptors,
 * updates or verifies the libs folder, then starts the application from it.
 */
public class Updater
{

  /**
   * Folder to store temporary files
   */
  private static final String TEMP_FOLDER_NAME = "temp";

  public static final String LIBS_FOLDER_NAME = "libs";

  private String[] args; // NOSONAR allow reassigning the passed array

  private final UpdaterController updateController;

  private Project localProject;

  private Project remoteProject;

  private final String appName;

  private Path localAppFolder;

  private final ProxySelector defaultProxySelector;

  private URI updateXmlUri = null;

  private boolean abortUpdate = false;

  private boolean shouldUpdateSoftware;

  private boolean mustUpdateSoftware;

  private boolean mustUpdateConfiguration;

  private RemoteProjectFetcher remoteProjectFetcher;

  private boolean localProjectAvailable = false;

  private boolean remoteProjectAvailable = false;

  private Set<Path> extractedFiles = null;

  /**
   * appName must be assigned before appendLibsToLibraryPath and Logger.initLogFiles, because both
   * call getLocalAppFolder, which resolves the folder from appName.
   */
  private Updater(String[] args)
  {
    this.args = args;
    String controllerDelegateImplClassname = System.getProperty(SystemPropertyKey.CONTROLLER_CLASS_NAME.key);
    appName = System.getProperty(SystemPropertyKey.APPLICATION_FOLDER_NAME.key);
    this.appendLibsToLibraryPath();
    Logger.initLogFiles(getLocalAppFolder());

    UpdaterController delegate = null;
    if (controllerDelegateImplClassname != null)
    {
      try
      {
        // The configured class needs a public constructor taking an Updater; any failure is logged
        // and the default GUI controller is used instead.
        Class<?> delegateClass = Class.forName(controllerDelegateImplClassname);
        Constructor<?> constructor = delegateClass.getConstructor(Updater.class);
        // The delegate receives this Updater before its constructor has finished, so fields
        // assigned later, such as updateController, are not yet set.
        delegate = (UpdaterController)constructor.newInstance(this);
      }
      catch (Exception e)
      {
        Logger.error(e);
      }
    }
    updateController = Objects.requireNonNullElseGet(delegate, () -> new DefaultGUIUpdateController(this));
    Logger.debug("updateController class=" + updateController.getClass().getName());

    // The default proxy-selector (which might be overwritten later) is remembered so it can be reset before starting
    // the application, if UpdaterController#resetProxySelector asks for it.
    defaultProxySelector = ProxySelector.getDefault();

    Nettings.create(this.updateController);
  }

  /**
   * The contains check keeps the libs folder from being appended twice to java.library.path.
   */
  private void appendLibsToLibraryPath()
  {
    String javaLibraryPath = System.getProperty("java.library.path");
    if (!javaLibraryPath.contains(getLibsFolder().toAbsolutePath().toString()))
    {
      javaLibraryPath = javaLibraryPath + File.pathSeparator + getLibsFolder().toAbsolutePath();
      System.setProperty("java.library.path", javaLibraryPath);
    }
  }

  public String getAppName()
  {
    return appName;
  }

  private String getUpdateFileName()
  {
    return System.getProperty(SystemPropertyKey.UPDATE_FILENAME.key);
  }

  /**
   * Cached after the first success. Candidates are tried in order: GC_FOLDER property, Windows
   * ProgramData, user.home, user.dir, java.io.tmpdir. The first one whose manufacturer/appName
   * subfolder can be created and written wins. If none qualifies, a SecurityException is thrown.
   */
  public Path getLocalAppFolder()
  {
    if (localAppFolder != null)
    {
      return localAppFolder;
    }

    // Get folder we should use for saving data from system property
    // First check if some other application needs to have the log-files in the same directory
    String path = System.getProperty(SystemPropertyKey.GC_FOLDER.key, null);
    if (path != null)
    {
      Path folder = Path.of(path);
      tryUsingApplicationFolder(folder);
    }
    // Get folder to store application data
    // For Windows this will be %PROGRAMDATA%\manufacturer\appName unless download is running in console
    // In console it will be %PROGRAMDATA%\%USERNAME%\manufacturer\appName
    if (localAppFolder == null && SystemEnvironment.currentOSType() == OSType.WINDOWS)
    {
      Path folder = getWindowsAppDataFolder();
      if (folder != null)
      {
        tryUsingApplicationFolder(folder);
      }
    }
    // Use the home folder of the current user otherwise
    if (localAppFolder == null)
    {
      path = System.getProperty("user.home");
      Path folder = Path.of(path);
      tryUsingApplicationFolder(folder);
    }
    // as a fallback use the current directory
    if (localAppFolder == null)
    {
      path = System.getProperty("user.dir");
      Path folder = Path.of(path);
      tryUsingApplicationFolder(folder);
    }
    // no other chance let's look into the system default temp folder
    if (localAppFolder == null)
    {
      path = System.getProperty("java.io.tmpdir");
      Path folder = Path.of(path);
      tryUsingApplicationFolder(folder);
    }

    if (localAppFolder != null)
    {
      Logger.info("Application folder: " + localAppFolder.toAbsolutePath());
      return localAppFolder;
    }

    throw new SecurityException("Could not get a directory to store app data in");
  }

  /**
   * Sets localAppFolder only on success and otherwise leaves it null, so the caller moves on to
   * the next candidate. Example: base /home/u with manufacturer M and appName A gives /home/u/M/A.
   */
  private void tryUsingApplicationFolder(Path baseFolder)
  {
    String manufacturerName = System.getProperty(SystemPropertyKey.MANUFACTURER_NAME.key);

    Path folder = baseFolder.resolve(manufacturerName).resolve(appName);
    if (FileSystemUtils.tryCreateDirectories(folder) && FileSystemUtils.isDirectoryWritable(folder, true))
    {
      localAppFolder = folder;
    }
    else
    {
      Logger.info("Can't use " + baseFolder + " as application folder");
    }
  }

  /**
   * Returns null when neither ProgramData nor the registry yields a path, or when the registry
   * query fails or is interrupted. The caller then falls back to the next candidate.
   */
  private Path getWindowsAppDataFolder()
  {
    Path folder = null;
    try
    {
      String programDataPath = System.getenv("ProgramData");
      if (programDataPath != null)
      {
        folder = Paths.get(programDataPath);
      }
    }
    catch (InvalidPathException e)
    {
      Logger.info("Environment variable ProgramData is not set / not a valid path", e);
    }
    try
    {
      if (folder == null)
      {
        // check the registry if the environment variable could not be retrieved
        String registryPath = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders";
        String registryKey = "Common AppData";
        List<Reg.Entry> entries = Reg.query(registryPath, registryKey);
        if (entries.isEmpty())
        {
          return null;
        }

        // Only the first entry is used, and its value is expected to be a String.
        String path = (String)entries.get(0).value;
        folder = Path.of(path);
      }

      if (Utils.runningInConsole())
      {
        // get a user-specific folder if in console
        String userName = System.getProperty("user.name");
        if (userName != null)
        {
          userName = Utils.getValidFileName(userName);
          folder = folder.resolve(userName);
        }
      }
    }
    catch (InterruptedException e)
    {
      // Restores the interrupt flag so code further up can still see it.
      Thread.currentThread().interrupt();
      folder = null;
    }
    catch (IOException e)
    {
      folder = null;
    }

    return folder;
  }

  /**
   * Make sure, only one process is working on this.
   */
  public void lock()
  {
    updateController.lock();
    // Make sure the lock will be released
    Runtime.getRuntime().addShutdownHook(new Thread(updateController::unlock));
  }

  public boolean isLocked()
  {
    return updateController.isLocked();
  }

  private Path getTempFolder()
  {
    return getLocalAppFolder().resolve(TEMP_FOLDER_NAME);
  }

  private Path getLibsFolder()
  {
    return getLocalAppFolder().resolve(LIBS_FOLDER_NAME);
  }

  /**
   * Loads the information about the local and remote files. If a step fails, the reading will be stopped, but we
   * continue.
   */
  private void readProjects()
  {
    // Each side that cannot be loaded is replaced by an empty Project with an empty ProjectType,
    // and its availability flag stays false.
    updateController.will(Step.READ);

    // Use update.xml file from the application folder. If it does not exist, use an empty
    // project.
    Path localProjectFile = getLocalAppFolder().resolve(getUpdateFileName());
    if (Files.exists(localProjectFile))
    {
      LocalProjectFetcher localProjectFetcher = new LocalProjectFetcher(localProjectFile, getLibsFolder());

      try
      {
        localProject = localProjectFetcher.getProject();
        localProjectAvailable = true;
      }
      catch (XMLStreamException | JAXBException | IOException | SAXException e)
      {
        Logger.info("Could not load local project's xml file", e);

        localProject = new Project();
        localProject.setProjectType(new ProjectType());
      }
    }
    else
    {
      localProject = new Project();
      localProject.setProjectType(new ProjectType());
    }
    // Applied to the local project whether it was loaded or replaced by an empty one.
    LocalProjectFetcher.setInstallerVersion(localProject);

    // download update.xml and use empty project if something goes wrong
    try
    {
      // Built by plain concatenation, so DOWNLOAD_SERVER_URL must end with the path separator for
      // the file name to become the last segment.
      updateXmlUri = new URI(System.getProperty(SystemPropertyKey.DOWNLOAD_SERVER_URL.key) + getUpdateFileName());
      remoteProjectFetcher = new RemoteProjectFetcher(updateXmlUri.toURL(), getLocalAppFolder());
      remoteProject = remoteProjectFetcher.getProject();
      remoteProjectAvailable = true;
    }
    catch (IOException e)
    {
      // A local installation counts as runnable when the local project has a name.
      UpdaterController.NoRemoteProjectResult result = updateController.errorNoRemoteProject(e,
                                                                                            localProject.getName() != null,
                                                                                            updateXmlUri);
      if (result == UpdaterController.NoRemoteProjectResult.QUIT)
      {
        // Quitting here makes update() return false without reporting an error.
        abortUpdate = true;
        return;
      }
      remoteProject = new Project();
      remoteProject.setProjectType(new ProjectType());
    }
    catch (URISyntaxException | SAXException | JAXBException | XMLStreamException e)
    {
      // Malformed URIs and unparsable XML do not ask the user; the run continues with
      // remoteProjectAvailable false.
      Logger.error("Could not load remote project's xml file", e);
      remoteProject = new Project();
      remoteProject.setProjectType(new ProjectType());
    }

    // Check if installer should update
    if (remoteProjectAvailable)
    {
      InstallationUpdateChecker installationUpdateChecker = new InstallationUpdateChecker(localProject.getInstallation(),
                                                                                          remoteProject.getInstallation(),
                                                                                          updateController);
      // A pending installer update takes precedence over everything else; READ is then never
      // reported as done.
      if (installationUpdateChecker.shouldUpdate())
      {
        abortUpdate = true;
        return;
      }
    }

    // Check if software or configuration should update
    if (localProjectAvailable && remoteProjectAvailable)
    {
      Logger.info("local version: " + localProject.getSoftware().getVersion());
      Logger.info("remote version: " + remoteProject.getSoftware().getVersion());

      SoftwareUpdateChecker softwareUpdateChecker = new SoftwareUpdateChecker(localProject.getSoftware(),
                                                                              remoteProject.getSoftware(),
                                                                              updateController);
      shouldUpdateSoftware = softwareUpdateChecker.shouldUpdate();
      mustUpdateSoftware = softwareUpdateChecker.mustUpdate();

      ConfigurationUpdateChecker configUpdateChecker = new ConfigurationUpdateChecker(localProject.getConfiguration(),
                                                                                      remoteProject.getConfiguration());
      mustUpdateConfiguration = configUpdateChecker.mustUpdate();
    }
    else
    {
      // With only one side present the flags mirror remote availability. Remote only means
      // everything must be loaded; local only means nothing is updated.
      shouldUpdateSoftware = remoteProjectAvailable;
      mustUpdateSoftware = remoteProjectAvailable;
      mustUpdateConfiguration = remoteProjectAvailable;
    }

    updateController.did(Step.READ);
  }

  private boolean verifyLocalProject()
  {
    ProjectVerifier localVerifier = new ProjectVerifier(localProject, getLibsFolder());
    // Recorded before verification; startApp later hands these files to the class loader.
    extractedFiles = localVerifier.getExtractedFiles();

    Progress progress = new Progress(Step.CHECK_LOCAL, updateController.getProgressListener());
    try (Stream<Path> tree = Files.walk(getLibsFolder()))
    {
      // Counts regular files only, for the progress total. If counting fails it is logged, and
      // verification still runs.
      progress.setCount(tree.filter(Files::isRegularFile).count());
    }
    catch (IOException e)
    {
      Logger.error("Could not count files in " + getLibsFolder(), e);
    }

    return localVerifier.verify(progress);
  }

  /**
   * With offerRunningLocalOnFailure false, a bad URI throws and an I/O failure returns false. With
   * it true, the error is kept, the local installation is reloaded and verified, and the
   * controller decides whether to run it.
   */
  private boolean updateUsingRemote(ArtefactUpdater artefactUpdater, boolean offerRunningLocalOnFailure)
  {
    updateController.will(Step.LOAD);

    IOException updatingFromRemoteError = null;

    // Plan the update
    if (!artefactUpdater.planUpdate())
    {
      Logger.error("Remote update was intended but nothing changes");
      return false;
    }

    try
    {
      // The temp folder must exist before downloading, since all downloads land there first.
      Files.createDirectories(getTempFolder());
      artefactUpdater.downloadUpdate();
      updateController.did(Step.LOAD);
      // now all files are in the temp folder

      updateController.will(Step.COPY);

      // copy files from temp to their required directories and delete the no longer required files
      artefactUpdater.applyUpdate(getLibsFolder());

      // overwrite the local update.xml with the remote one
      remoteProjectFetcher.saveUpdateXmlTo(getLocalAppFolder().resolve(getUpdateFileName()),
                                           StandardCopyOption.REPLACE_EXISTING);
      updateController.did(Step.COPY);
    }
    catch (URISyntaxException e)
    {
      String errorMessage = "The uri for the update server is incorrectly built";
      if (!offerRunningLocalOnFailure)
      {
        throw new IllegalArgumentException(errorMessage, e);
      }
      Logger.error(errorMessage + ": " + e.getMessage());
      updatingFromRemoteError = new IOException(errorMessage, e);
    }
    catch (IOException e)
    {
      Logger.error("Could not download and apply remote update", e);
      if (!offerRunningLocalOnFailure)
      {
        return false;
      }
      updatingFromRemoteError = e;
    }

    updateController.will(Step.VERIFY);

    // need to reload local project file, since it was replaced by the download
    Path localProjectFile = getLocalAppFolder().resolve(getUpdateFileName());
    LocalProjectFetcher localProjectFetcher = new LocalProjectFetcher(localProjectFile, getLibsFolder());

    try
    {
      localProject = localProjectFetcher.getProject();
      localProjectAvailable = true;
    }
    catch (XMLStreamException | JAXBException | IOException | SAXException e)
    {
      Logger.info("Could not load local project's xml file", e);
      // A failed reload returns false even when running the local version was offered.
      return false;
    }
    LocalProjectFetcher.setInstallerVersion(localProject);

    // Verify local jars and extract all jars
    boolean valid = verifyLocalProject();

    updateController.did(Step.VERIFY);

    if (updatingFromRemoteError != null)
    {
      if (valid)
      {
        // mustUpdateConfiguration is passed as localExecOnly.
        return updateController.errorLoadingRemoteProject(updatingFromRemoteError, mustUpdateConfiguration, updateXmlUri);
      }
      else
      {
        return false;
      }
    }
    else
    {
      return valid;
    }

  }

  /**
   * Updates the software if there is the possibility. If there are some files missing, they will be downloaded.
   *
   * @return true, if the local installation is ready to be started.
   */
  public boolean update()
  {
    updateController.started();

    try
    {
      // Clears leftovers of an earlier run so this run's downloads start from an empty temp
      // folder.
      if (Files.exists(getTempFolder()))
      {
        FileSystemUtils.deleteDirectory(getTempFolder());
      }

      // first load both projects
      readProjects();
      if (abortUpdate)
      {
        // an installer update is pending or the user chose to quit
        return false;
      }

      boolean success;

      // Both projects are non-null here: readProjects assigns them on every path that does not
      // abort.
      ArtefactUpdater artefactUpdater = new ArtefactUpdater(localProject,
                                                            remoteProject,
                                                            getTempFolder(),
                                                            updateController.getProgressListener());

      // based on what we got in readProjects, decide what to do now
      // two options for one being present, three for both

      if (!localProjectAvailable && !remoteProjectAvailable)
      {
        // both local and remote download failed, we can't do anything
        Logger.error("Neither a local, nor a remote project could be found");
        success = false;
      }
      else if (!localProjectAvailable)
      {
        // no local project available, so we have to download it
        success = updateUsingRemote(artefactUpdater, false);
      }
      else if (!remoteProjectAvailable)
      {
        // no remote project available, but local installation. We'll need to check that
        // one, this is what updateUsingRemote also does in case of success
        updateController.will(Step.CHECK_LOCAL);
        success = verifyLocalProject();
        updateController.did(Step.CHECK_LOCAL);
      }
      else
      {
        success = updateWithBothAvailable(artefactUpdater);
      }

      if (success)
      {
        updateController.finished();
      }
      else
      {
        // A null URI means no URL is shown with this error.
        updateController.errored(new SecurityException("Local version is not runnable"), null);
      }

      return success;
    }
    catch (Exception e)
    {
      // updateXmlUri is still null if the failure happened before it was built.
      updateController.errored(e, updateXmlUri);
      return false;
    }
  }

  private boolean updateWithBothAvailable(ArtefactUpdater artefactUpdater)
  {
    boolean success;
    // Mandatory updates skip local verification. Otherwise a valid local installation is kept
    // unless an optional update is wanted; an invalid one forces a remote update.
    if (mustUpdateSoftware || mustUpdateConfiguration)
    {
      // an update is absolutely necessary, even before we verify local files
      success = updateUsingRemote(artefactUpdater, false);
    }
    else
    {
      // a remote update is optional, so if we were able to verify the local version
      // we do that
      updateController.will(Step.CHECK_LOCAL);
      boolean valid = verifyLocalProject();
      updateController.did(Step.CHECK_LOCAL);
      if (valid)
      {
        if (shouldUpdateSoftware)
        {
          // Only this optional path lets a failed download fall back to the verified local
          // version.
          success = updateUsingRemote(artefactUpdater, true);
        }
        else
        {
          success = true;
        }
      }
      else
      {
        success = updateUsingRemote(artefactUpdater, false);
      }
    }
    return success;
  }

  public void startApp()
  {
    // extractedFiles is still null when startApp is reached without verification, as on the
    // already-locked path in main.
    Path updateFile = getLocalAppFolder().resolve(getUpdateFileName());
    if (Files.notExists(updateFile))
    {
      throw new IllegalStateException("Local update file does not exist");
    }
    ApplicationStarter starter = new ApplicationStarter(updateFile, getLibsFolder());
    starter.addArtefactsToClassLoader(extractedFiles);

    // sort alphabetically
    Logger.debug("------ System.properties");
    // Entries are formatted as key=value, so the prefix test drops the proxy password properties
    // before logging.
    System.getProperties().entrySet().stream().map(entry -> entry.getKey() + "=" + entry.getValue()).filter(prop -> !prop.startsWith(ProxyConstants.HTTP_PROXY_PASS.value()) && !prop.startsWith(ProxyConstants.HTTPS_PROXY_PASS.value())).sorted().forEachOrdered(Logger::debug);
    Logger.debug("------ System.properties");

    // possibly reset the proxy before launching the application
    if (updateController.resetProxySelector())
    {
      // Restores the selector captured in the constructor, undoing any proxy set during the
      // update.
      ProxySelector.setDefault(defaultProxySelector);
    }

    // Modify args if necessary
    this.args = updateController.processParameters(this.args);

    starter.run(this.args);
  }

  public static void main(final String[] args)
  {
    // An empty list re-enables Basic authentication, which the JDK disables by default for HTTPS
    // tunneling and proxying.
    System.setProperty("jdk.http.auth.tunneling.disabledSchemes", ""); // necessary for HTTPS proxies with authentication using Basic Auth
    System.setProperty("jdk.http.auth.proxying.disabledSchemes", "");

    // the variables might not be set by the build but are taken from the respective properties file.
    Properties props = new Properties();
    // The properties file is optional; without it only properties already set are used.
    InputStream is = Updater.class.getResourceAsStream("/installer.properties");
    if (is != null)
    {
      try (is)
      {
        props.load(is);
        // properties already set as system properties take precedence over those from the properties file
        SystemPropertyKey[] removeIfExistent = {SystemPropertyKey.CONTROLLER_CLASS_NAME,
                                                SystemPropertyKey.DOWNLOAD_SERVER_URL,
                                                SystemPropertyKey.UPDATE_FILENAME,
                                                SystemPropertyKey.MANUFACTURER_NAME,
                                                SystemPropertyKey.APPLICATION_FOLDER_NAME};
        for (SystemPropertyKey key : removeIfExistent)
        {
          // Only the listed keys yield to existing system properties; every other key from the
          // file overwrites them.
          if (System.getProperty(key.key) != null)
          {
            props.remove(key.key);
          }
        }
        System.getProperties().putAll(props);
        //Print system properties using list method
        props.list(System.out);
      }
      catch (IOException e)
      {
        Logger.error(e);
      }
    }

    Updater updater = new Updater(args);
    // Queried before this process calls lock, so it reflects a lock held by another instance.
    boolean wasLocked = updater.isLocked();
    Logger.debug("was locked: " + wasLocked);
    updater.lock();
    if (wasLocked)
    {
      boolean startNewInstance = updater.updateController.storeArgumentsForAlreadyStartedApp(args);
      if (startNewInstance)
      {
        updater.startApp();
      }

      // will quit
      return;
    }

    try
    {
      boolean start = updater.update();
      // A cause set on the controller means an error was reported; the app is not started even if
      // update returned true.
      if (updater.updateController.getCause() != null)
      {
        // will quit
        return;
      }

      if (start)
      {
        // splashscreen should not be shown if already updated
        System.setProperty("already-splashed", "true");
        updater.startApp();
      }
    }
    finally
    {
      // Runs even if startApp throws, but not on the already-locked path, which returns before
      // this block.
      updater.updateController.quit();
    }

  }
}
