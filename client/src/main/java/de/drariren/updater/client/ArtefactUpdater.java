package de.drariren.updater.client;

import com.sun.istack.Nullable;

import de.drariren.updater.ArtefactType;
import de.drariren.updater.Logger;
import de.drariren.updater.Project;
import de.drariren.updater.Step;
import de.drariren.updater.SystemPropertyKey;
import de.drariren.updater.Utils;
import de.drariren.updater.security.JarVerifier;
import de.drariren.updater.security.ZipFileLimiter;
import de.drariren.updater.utils.FileSystemUtils;
import de.drariren.updater.utils.StreamUtils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ArtefactUpdater
{

  private final Map<String, ArtefactType> artefacts = new HashMap<>();

  private final Set<ArtefactType> newArtefacts = new HashSet<>();

  private final Project localProject;

  private final Map<String, ArtefactType> allRemoteArtefacts;

  private final Path tempDirectory;

  private final ProgressListener progressListener;

  public ArtefactUpdater(@Nullable Project localProject,
                         Project remoteProject,
                         Path tempDirectory,
                         ProgressListener progressListener)
  {
    this.localProject = localProject;

    allRemoteArtefacts = Stream.concat(remoteProject.getSoftware().getArtefacts().getArtefact().stream(),
                                       remoteProject.getConfiguration().getArtefacts().getArtefact().stream())
                               .collect(Collectors.toMap(ArtefactUpdater::getArtefactId, artefact -> artefact));

    this.tempDirectory = tempDirectory;
    this.progressListener = progressListener;

    loadLocalArtefacts();
  }

  private void loadLocalArtefacts()
  {
    // load the artefacts
    if (localProject != null)
    {
      for ( var artefact : localProject.getSoftware().getArtefacts().getArtefact() )
      {
        artefacts.put(getArtefactId(artefact), artefact);
      }
      for ( var artefact : localProject.getConfiguration().getArtefacts().getArtefact() )
      {
        artefacts.put(getArtefactId(artefact), artefact);
      }
    }
  }

  /**
   * Create the plan for this update. Examines the existing local artefacts and compares them
   * with the remote artefacts.
   *
   * @return true, iff an update is required (removal or adding of one artefact at least)
   */
  public boolean planUpdate()
  {
    // a change is performed if either a new artefact is added or an artefact is removed
    // if nothing changed, we shouldn't do an update
    boolean changes = false;

    changes |= removeOldArtefacts();
    changes |= updateExistingArtefacts();
    changes |= updateManipulatedArtefacts();
    changes |= addNewArtefacts();
    changes |= addInflateArtefacts();

    return changes;
  }

  /**
   * Copies the kept local artefacts and downloads the new remote artefacts into the temporary directory.
   */
  public void downloadUpdate() throws IOException, URISyntaxException
  {
    Progress copyProgress = new Progress(Step.COPY, progressListener);
    copyLocalArtefacts(tempDirectory, copyProgress);

    Progress downloadProgress = new Progress(Step.LOAD, progressListener);
    downloadRemoteArtefacts(tempDirectory, downloadProgress);

  }

  public void applyUpdate(Path destination) throws IOException
  {
    if (Files.exists(destination))
    {
      FileSystemUtils.deleteDirectory(destination);
    }

    FileSystemUtils.moveDirectory(tempDirectory, destination);

    long start = System.currentTimeMillis();
    // make the installed files writable, recursively
    ChmodUtil.setWritableRecursively(destination, null, null, null);
    Logger.debug("Time to chmod: " + (System.currentTimeMillis() - start));
  }

  private boolean removeOldArtefacts()
  {
    // remove all artefacts that are not present in the remote project, to match remote project
    return artefacts.entrySet().removeIf(entry -> !allRemoteArtefacts.containsKey(entry.getKey()));
  }

  private boolean updateExistingArtefacts()
  {
    boolean changed = false;
    for ( var entry : allRemoteArtefacts.entrySet() )
    {
      var localArtefact = artefacts.get(entry.getKey());

      if (localArtefact != null)
      {
        // the same artefact (same path and name) was found, check it's version

        if (isNewer(entry.getValue(), localArtefact) || localArtefact.getFile() == null)
        {
          // changed artefact (new version) to download, engage download
          artefacts.remove(entry.getKey());
          newArtefacts.add(entry.getValue());
          changed = true;
        }
      }
    }
    return changed;
  }

  private boolean updateManipulatedArtefacts()
  {
    // Files which were manipulated (i.e. on disk)
    return artefacts.entrySet().removeIf(entry -> {
      boolean remove = false;

      Path file = Path.of(entry.getValue().getFile());

      try
      {
        // compare the file's size on disk to the given size of the artefact
        remove |= Files.size(file) != entry.getValue().getLength();
      }
      catch (IOException e)
      {
        remove = true;
      }


      // If the size matches and its a jar, then check the file.
      if (!remove)
      {
        if (entry.getValue().getFile().endsWith(".jar"))
        {
          try
          {
            JarVerifier.verify(file);
          }
          catch (IOException | SecurityException e)
          {
            remove = true;
          }
        }
      }

      return remove;
    });
  }

  private boolean addNewArtefacts()
  {
    boolean changed = false;
    for ( var entry : allRemoteArtefacts.entrySet() )
    {
      if (!artefacts.containsKey(entry.getKey()))
      {
        newArtefacts.add(entry.getValue());
        changed = true;
      }
    }
    return changed;
  }

  private boolean addInflateArtefacts()
  {
    // if we don't have any new files, we may still need to inflate existing ones!
    // Note: we don't care about already inflated archives here because files will be overriden if necessary
    return artefacts.values().stream().anyMatch(artefact -> Boolean.TRUE.equals(artefact.isInflate()));
  }

  private void copyLocalArtefacts(Path destination, Progress progress) throws IOException
  {
    if (artefacts.isEmpty())
    {
      // no local artefacts, so there is nothing to copy
      return;
    }

    List<ArtefactType> localArtefacts = List.copyOf(artefacts.values());

    progress.setCount(localArtefacts.size());

    for ( var original : localArtefacts )
    {
      progress.increase(1L);

      Logger.info("Copy artefact : " + original.getName() + " - " + original.getFile());
      if (original.getFile() == null)
      {
        // not loaded
        continue;
      }

      Path originalFile = Path.of(original.getFile());
      if (!Files.exists(originalFile))
      {
        continue;
      }

      Path copiedFile = destination.resolve(Utils.getLocalPath(original));

      Files.createDirectories(copiedFile.getParent());
      Files.copy(originalFile, copiedFile);

      ArtefactType copy = cloneArtefact(original);
      copy.setFile(copiedFile.toAbsolutePath().toString());
      artefacts.put(getArtefactId(copy), copy);
    }
  }

  private void downloadRemoteArtefacts(Path destination, Progress progress) throws IOException,
    URISyntaxException
  {
    if (newArtefacts.isEmpty())
    {
      // nothing to do.
      return;
    }

    final long totalLength = newArtefacts.stream().map(ArtefactType::getLength).reduce(0L, Long::sum);
    progress.setCount(totalLength);

    for ( var remote : newArtefacts )
    {
      Path target = downloadArtefact(remote, destination, progress);

      ArtefactType local = cloneArtefact(remote);
      local.setFile(target.toAbsolutePath().toString());
      local.setLength(Files.size(target));
      artefacts.put(getArtefactId(local), local);
    }
  }

  private static boolean isNewer(ArtefactType newer, ArtefactType older)
  {
    return newer.getVersion().compareTo(older.getVersion()) > 0;
  }

  /**
   * Creates an ID for this artefact, consisting of the name, operating system and architecture.
   * This is required to provide multiple artefacts for different OS/ARCH combinations.
   *
   * @param artefact the artefact
   *
   * @return a unique ID for that artefact
   */
  private static String getArtefactId(ArtefactType artefact)
  {
    return artefact.getName() + artefact.getOs() + artefact.getArch();
  }

  public static ArtefactType cloneArtefact(ArtefactType original)
  {
    ArtefactType clone = new ArtefactType();
    clone.setVersion(original.getVersion());
    clone.setName(original.getName());
    clone.setLength(original.getLength());
    clone.setFile(original.getFile());
    clone.setConfig(original.isConfig());
    clone.setInflate(original.isInflate());
    clone.setNative(original.isNative());
    clone.setOs(original.getOs());
    clone.setArch(original.getArch());

    return clone;
  }

  private static Path downloadArtefact(ArtefactType remoteArtefact, Path targetDirectory, Progress progress) throws IOException,
    URISyntaxException
  {
    String targetPath = targetDirectory.toAbsolutePath().toString();

    targetPath = targetPath + targetDirectory.getFileSystem().getSeparator() + Utils.getLocalPath(remoteArtefact);

    final Path target = Path.of(targetPath);

    Files.createDirectories(target.getParent());

    // the download server url is followed by the artefact's local path
    final String source = System.getProperty(SystemPropertyKey.DOWNLOAD_SERVER_URL.key) + Utils.getLocalPath(remoteArtefact);
    Logger.debug("Downloading artefact: " + remoteArtefact.getName());
    var connection = new URI(source).toURL().openConnection();
    connection.setUseCaches(false);

    try (ReadableByteChannel readableByteChannel = Channels.newChannel(connection.getInputStream());
      FileOutputStream fileOutputStream = new FileOutputStream(target.toFile()))
    {
      FileChannel fileChannel = fileOutputStream.getChannel();
      long position = 0;

      int transferred;

      // files are copied 5 MB at a time.
      while ((transferred = (int)fileChannel.transferFrom(readableByteChannel, position, 5 * 1024 * 1024)) > 0)
      {
        position += transferred;
        progress.increase(transferred);
      }
    }

    return target;
  }

  public static Collection<Path> inflate(ArtefactType artefact, Path folder)
  {
    ZipFileLimiter zipFileLimiter = new ZipFileLimiter(Path.of(artefact.getFile()));

    Set<Path> extracted = new HashSet<>();
    Path baseFolder = folder.toAbsolutePath().normalize();

    try (ZipInputStream zis = new ZipInputStream(new FileInputStream(artefact.getFile())))
    {
      ZipEntry entry;
      while ((entry = zis.getNextEntry()) != null)
      {
        zipFileLimiter.addEntry();

        // skip directories and META-INF
        if (entry.isDirectory() || entry.getName().contains("META-INF"))
        {
          continue;
        }

        final Path target;
        if (Boolean.TRUE.equals(artefact.isNative()))
        {
          // native artefacts are inflated directly into the folder
          target = folder.resolve(entry.getName());
        }
        else
        {
          // inflate into a sub folder named after the artefact without its extension
          String path = artefact.getName().substring(0, artefact.getName().lastIndexOf('.'));
          target = folder.resolve(path).resolve(entry.getName());
        }

        if (!target.toAbsolutePath().normalize().startsWith(baseFolder))
        {
          Logger.error("Skipping entry " + entry.getName() + " of artefact " + artefact.getName()
                       + " because it points outside of " + folder);
          continue;
        }

        Files.createDirectories(target.getParent());

        ZipFileLimiter.SafeInputStream is = zipFileLimiter.getSafeInputStreamFor(zis);
        if (Files.exists(target) && !FileSystemUtils.tryDeleteFile(target))
        {
          // an existing file could not be deleted, so check if the file is still the same.
          try (InputStream existingFile = Files.newInputStream(target))
          {
            if (StreamUtils.contentEquals(is, existingFile))
            {
              extracted.add(target);
            }
          }
          continue;
        }

        Files.copy(is, target, StandardCopyOption.REPLACE_EXISTING);
        extracted.add(target);
      }
    }
    catch (IOException e)
    {
      Logger.error("Could not inflate artefact " + artefact.getName(), e);
    }

    return extracted;
  }

}
