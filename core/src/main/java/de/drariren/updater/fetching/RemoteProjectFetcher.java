package de.drariren.updater.fetching;

import de.drariren.updater.ArtefactType;
import de.drariren.updater.Project;
import de.drariren.updater.Utils;
import de.drariren.updater.utils.FileSystemUtils;

import javax.xml.bind.JAXBException;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.file.CopyOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.stream.XMLStreamException;

import org.xml.sax.SAXException;

/**
 * Fetcher for remote location.
 */
public class RemoteProjectFetcher extends ProjectFetcher
{

  private final URL url;

  private final Path tempFetchedFile;


  /**
   * @param aUrl remote URL
   * @param localAppFolder the target location to store the update xml temporarily
   * @throws IOException error
   */
  public RemoteProjectFetcher(URL aUrl,
                              Path localAppFolder)
    throws IOException
  {
    url = aUrl;
    // Fixed file name: any earlier file or directory at this path is removed first.
    Path file = localAppFolder.resolve("tempUpdate.xml");
    if (Files.isDirectory(file))
    {
      FileSystemUtils.deleteDirectory(file);
    }
    Files.deleteIfExists(file);
    tempFetchedFile = Files.createFile(file);
    // Removed only on normal JVM termination.
    tempFetchedFile.toFile().deleteOnExit();
  }


  private static void downloadFile(URL sourceUrl,
                                   Path destinationFile)
    throws IOException
  {
    // getFile includes the query, so "a/update.xml?x=1" is rejected. Only paths ending in ".xml",
    // in any letter case, are downloaded.
    if (!sourceUrl.getFile().toLowerCase().endsWith(".xml"))
    {
      throw new SecurityException("Disallowed file extension: " + sourceUrl);
    }

    URLConnection connection = sourceUrl.openConnection();
    // never use cache
    connection.setUseCaches(false);

    try (
      ReadableByteChannel readableByteChannel = Channels.newChannel(connection.getInputStream());
      FileOutputStream fileOutputStream = new FileOutputStream(destinationFile.toFile()))
    {
      FileChannel fileChannel = fileOutputStream.getChannel();
      long position = 0;
      long transferred;
      // transferFrom may move fewer bytes than requested, so it is repeated at the new position
      // until a call transfers nothing.
      while ((transferred = fileChannel.transferFrom(readableByteChannel, position, Long.MAX_VALUE)) > 0)
      {
        position += transferred;
      }
    }
  }


  /**
   * Save remote content as XML file.
   * 
   * @param file local target file
   * @param options file copy options
   * @throws IOException error
   */
  public void saveUpdateXmlTo(Path file,
                              CopyOption... options)
    throws IOException
  {
    // The constructor creates the temp file empty, so it is downloaded here unless getProject has
    // filled it and it still exists.
    if (project == null || !Files.exists(tempFetchedFile))
    {
      downloadFile(url, tempFetchedFile);
    }
    Files.copy(tempFetchedFile, file, options);
  }


  private void setArtefactFiles(List<ArtefactType> artefacts)
  {
    // Set full url for the artefacts
    String location = url.toString().substring(0, url.toString().lastIndexOf('/') + 1);
    for (ArtefactType artefactType : artefacts)
    {
      artefactType.setFile(location + Utils.getLocalPath(artefactType));
    }
  }


  @Override
  public Project getProject()
    throws IOException, SAXException, JAXBException, XMLStreamException
  {
    if (project == null)
    {
      project = new Project();
      // Downloads on every first call, overwriting the temp file before it is verified.
      downloadFile(url, tempFetchedFile);
      project.setProjectType(loadProjectType(tempFetchedFile));
      // Add files to Artefacts
      List<ArtefactType> allArtefacts = Stream
          .concat(project.getSoftware().getArtefacts().getArtefact().stream(),
              project.getConfiguration().getArtefacts().getArtefact().stream())
          .collect(Collectors.toList());
      setArtefactFiles(allArtefacts);
    }
    return project;
  }
}
