package de.drariren.updater.client.security;

import com.sun.istack.Nullable;

import de.drariren.updater.ArtefactType;
import de.drariren.updater.Increasable;
import de.drariren.updater.Logger;
import de.drariren.updater.Project;
import de.drariren.updater.SystemPropertyKey;
import de.drariren.updater.client.ArtefactUpdater;
import de.drariren.updater.security.JarVerifier;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Utility that verifies an existing extracted project libs folder.
 */
public class ProjectVerifier
{

  private final Path libsFolder;

  private final ConcurrentMap<String, Long> expectedFiles;

  private final Set<Path> unexpectedFiles = Collections.synchronizedSet(new HashSet<>());

  private final Set<String> missingArtefacts;

  private final Set<Path> extractedFiles = new HashSet<>();

  private final ExecutorService executorService;

  /**
   * Creates a new and pre-configured verifier for the given project folder.
   *
   * @param project the project controller
   * @param libsFolder the libs folder
   */
  public ProjectVerifier(final Project project, final Path libsFolder)
  {
    this.libsFolder = libsFolder;
    // The inflated files are added to the expected set in the constructor, before verify() walks
    // the folder; otherwise the extracted files would be reported as unexpected. This call uses
    // libsFolder, so it must stay after the assignment above.
    expectedFiles = getExpectedArtefacts(project);
    Map<String, Long> inflatedFiles = getInflatedFilesFromArtefacts(project);
    expectedFiles.putAll(inflatedFiles);
    // Artefacts without a file attribute cannot be found on disk, so any such artefact makes
    // verify() fail.
    missingArtefacts = Collections.synchronizedSet(Stream.concat(project.getSoftware()
                                                                        .getArtefacts()
                                                                        .getArtefact()
                                                                        .stream(),
                                                                 project.getConfiguration()
                                                                        .getArtefacts()
                                                                        .getArtefact()
                                                                        .stream())
                                                         .filter(artefactType -> Objects.isNull(artefactType.getFile()))
                                                         .map(ArtefactType::getName)
                                                         .collect(Collectors.toSet()));

    // read the thread count from the system property
    int threadsCount = 10;
    String property = System.getProperty(SystemPropertyKey.VERIFIER_THREAD_COUNT.key);
    if (property != null)
    {
      try
      {
        // A value that cannot be parsed keeps the default of 10.
        threadsCount = Integer.parseInt(property);
      }
      catch (NumberFormatException e)
      {
        // Fall back to default 10 threads
      }
    }
    // A property of zero or less makes newFixedThreadPool throw IllegalArgumentException.
    executorService = Executors.newFixedThreadPool(threadsCount);
  }

  private ConcurrentMap<String, Long> getExpectedArtefacts(Project project)
  {
    Stream<ArtefactType> artefacts = Stream.concat(project.getSoftware().getArtefacts().getArtefact().stream(),
                                                   project.getConfiguration().getArtefacts().getArtefact().stream());
    // Keys are the artefacts' file attributes, but verifyExpectedFile() looks up absolute path
    // strings, so an entry only matches if its key equals that exact string. Two artefacts with
    // the same file make toConcurrentMap throw IllegalStateException.
    return artefacts.filter(artefact -> artefact.getFile() != null)
                    .collect(Collectors.toConcurrentMap(ArtefactType::getFile, ArtefactType::getLength));
  }

  /**
   * Returns a map with all extracted files and the corresponding file size. This function must be called before
   * {@link ProjectVerifier#verify(Increasable)} if inflated files exist to make sure the verification does
   * not fail on inflated files.
   *
   * @return map containing the extracted files with its length or an empty map, if the project does not have
   *         any inflate="true" markers.
   */
  private Map<String, Long> getInflatedFilesFromArtefacts(Project project)
  {
    // Inflate the artefacts marked for inflation so that their extracted files count as expected files.
    Map<String, Long> files = new HashMap<>();
    extractedFiles.clear();
    Stream<ArtefactType> artefacts = Stream.concat(project.getSoftware().getArtefacts().getArtefact().stream(),
                                                   project.getConfiguration().getArtefacts().getArtefact().stream());
    artefacts.filter(artefact -> artefact.getFile() != null && Boolean.TRUE.equals(artefact.isInflate()))
             .forEach(artefact -> {
               Collection<Path> extracted = ArtefactUpdater.inflate(artefact, libsFolder);
               extractedFiles.addAll(extracted);
               for ( Path file : extracted )
               {
                 try
                 {
                   long size = Files.size(file);
                   // A file whose size cannot be read gets no entry here, so verify() later
                   // reports it as unexpected.
                   files.put(file.toAbsolutePath().toString(), size);
                 }
                 catch (IOException e)
                 {
                   Logger.error("Could not get size of file " + file, e);
                 }
               }
             });
    return files;
  }

  /**
   * Returns all files that have been extracted while creating this verifier.
   *
   * @return all extracted files.
   */
  public Set<Path> getExtractedFiles()
  {
    // Returns the live set that the constructor filled, not a copy.
    return extractedFiles;
  }

  /**
   * Runs on pool threads, so it only touches the concurrent or synchronized collections and the
   * shared AtomicBoolean.
   */
  private void verifyFile(Path file, @Nullable Increasable increasable, AtomicBoolean success)
  {
    try
    {
      if (Files.isRegularFile(file))
      {
        if (increasable != null)
        {
          increasable.increase(1);
        }
        if (file.toString().endsWith(".jar"))
        {
          JarVerifier.verify(file);
        }
        verifyExpectedFile(file);
      }
      else if (Files.isDirectory(file) && Objects.requireNonNull(file.toFile().list()).length == 0)
      {
        Files.delete(file);
      }
    }
    catch (IOException | SecurityException e)
    {
      Logger.error("Verifying project files failed", e);
      success.set(false);
    }
  }

  /**
   * Traverses the libsFolder recursively, verifies the signatures of jar files and checks for every artefact with
   * the file-attribute that the file exists with the correct size. Files in the libsFolder that are not expected are
   * reported as unexpected, empty directories are <b>deleted</b>.
   *
   * @param increasable listener to be called to indicate a progress, can be {@code null}
   * @return {@code true} only if every file was verified successfully, {@code false} otherwise
   */
  public boolean verify(@Nullable Increasable increasable)
  {
    // shutdown() below marks the pool as used, so each instance can verify only once.
    if (executorService.isShutdown())
    {
      throw new IllegalStateException(getClass().getName() + " can only be used once per instantiation");
    }
    AtomicBoolean success = new AtomicBoolean(true);
    if (!missingArtefacts.isEmpty())
    {
      Logger.error("Required files were not found or have incorrect size:\n" + String.join("\n", missingArtefacts));
      success.set(false);
    }

    final long start = System.currentTimeMillis();

    try (Stream<Path> tree = Files.walk(libsFolder))
    {
      tree.forEach(file -> executorService.execute(() -> verifyFile(file, increasable, success)));

      executorService.shutdown();
      // compareAndSet can only turn true into false, on a timeout. An earlier failure is never
      // cleared.
      success.compareAndSet(true, executorService.awaitTermination(2, TimeUnit.MINUTES));
    }
    catch (IOException | SecurityException e)
    {
      return false;
    }
    catch (InterruptedException e)
    {
      // Restores the interrupt flag. The leftover checks below still run.
      Thread.currentThread().interrupt();
    }
    // Elapsed time in seconds, for example 1500 ms gives 1.5.
    Logger.debug("Verification took: " + ((System.currentTimeMillis() - start) / 1000.0));

    // verifyExpectedFile() removes only entries whose size matched. Anything left is either
    // missing or has the wrong size.
    if (!expectedFiles.isEmpty())
    {
      Logger.error("Required files were not found or have incorrect size:\n" + String.join("\n", expectedFiles.keySet()));
      success.set(false);
    }
    if (!unexpectedFiles.isEmpty())
    {
      Logger.error("Unexpected files were found:\n" + unexpectedFiles.stream()
                                                                      .map(Path::toString)
                                                                      .collect(Collectors.joining("\n")));
      success.set(false);
    }
    return success.get();
  }

  private void verifyExpectedFile(Path file)
  {
    String absolutePath = file.toAbsolutePath().toString();
    Long foundLength = expectedFiles.get(absolutePath);
    if (foundLength != null)
    {
      try
      {
        long size = Files.size(file);
        // If the size does not match, the entry stays in expectedFiles and is reported after the
        // walk.
        if (size == foundLength)
        {
          expectedFiles.remove(absolutePath);
        }
      }
      catch (IOException e)
      {
        Logger.error("Could not get size of file " + file, e);
      }
    }
    else
    {
      unexpectedFiles.add(file);
    }
  }

}
