package de.drariren.updater.fetching;

import de.drariren.updater.ArtefactType;
import de.drariren.updater.Logger;
import de.drariren.updater.Project;
import de.drariren.updater.SystemPropertyKey;
import de.drariren.updater.Utils;

import javax.xml.bind.JAXBException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.stream.XMLStreamException;

import org.xml.sax.SAXException;

/**
 * Fetches a jaxb Project from an update.xml on the local file system.
 */
public class LocalProjectFetcher extends ProjectFetcher
{

  private final Path file;

  private final Path artefactDirectory;


  /**
   * @param aFile the source file
   * @param aArtefactDirectory source directory of the artefact files
   */
  public LocalProjectFetcher(Path aFile,
                             Path aArtefactDirectory)
  {
    file = aFile;
    artefactDirectory = aArtefactDirectory;
  }


  /**
   * @param aFile the source file
   */
  public LocalProjectFetcher(Path aFile)
  {
    file = aFile;
    artefactDirectory = null;
  }


  /**
   * Check if a matching artefact file exists in the artefact directory.
   * 
   * @param artefacts artefacts
   */
  private void setArtefactFiles(List<ArtefactType> artefacts)
  {
    // Without an artefact directory, this fetcher sets no artefact file at all.
    if (artefactDirectory == null)
    {
      return;
    }
    Path base = artefactDirectory.toAbsolutePath();
    for (ArtefactType artefactType : artefacts)
    {
      // A failing size lookup affects only this artefact; the loop goes on with the next one.
      try
      {
        Path artefactFile = base.resolve(Utils.getLocalPath(artefactType));
        if (!Files.exists(artefactFile))
        {
          Logger.debug(artefactFile.toAbsolutePath() + ": not existing");
          continue;
        }
        // An existing file is used only when its size equals the declared length. A file of
        // another size is skipped and its artefact gets no file.
        if (Files.size(artefactFile) != artefactType.getLength())
        {
          Logger.debug(artefactFile.toAbsolutePath() + ": length mismatch");
          continue;
        }
        artefactType.setFile(artefactFile.toAbsolutePath().toString());
      }
      catch (IOException e)
      {
        // the artefact file is left unset
      }
    }
  }


  @Override
  public Project getProject()
    throws IOException, SAXException, JAXBException, XMLStreamException
  {
    if (project == null)
    {
      project = new Project();
      // Loaded through loadProjectType, so the signature is checked and artefacts for another OS
      // or architecture are dropped before local files are matched.
      project.setProjectType(loadProjectType(file));
      // Add files to Artefacts
      List<ArtefactType> allArtefacts = Stream
          .concat(project.getSoftware().getArtefacts().getArtefact().stream(),
              project.getConfiguration().getArtefacts().getArtefact().stream())
          .collect(Collectors.toList());
      setArtefactFiles(allArtefacts);
    }
    return project;
  }


  /**
   * Transfer from system properties to JAXB.
   * 
   * @param project project
   */
  public static void setInstallerVersion(Project project)
  {
    // Sets a null version when the system property is absent.
    project.getInstallation().setVersion(System.getProperty(SystemPropertyKey.INSTALLER_VERSION.key));
  }

}
