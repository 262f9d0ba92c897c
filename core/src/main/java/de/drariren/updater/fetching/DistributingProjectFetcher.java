/*
 * Loads an update xml from a given path and turns it into a Project whose artefacts point to
 * absolute files next to that xml. getProject parses the file once, collects the software and
 * configuration artefacts and hands them to setArtefactFiles. It calls parseUpdateXml directly
 * rather than loadProjectType, so no signature check, certificate trust or OS/architecture
 * filtering happens here.
 */
package de.drariren.updater.fetching;

import de.drariren.updater.ArtefactType;
import de.drariren.updater.Project;
import de.drariren.updater.Utils;

import javax.xml.bind.JAXBException;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.stream.XMLStreamException;

import org.xml.sax.SAXException;

/**
 * Project fetcher resolving the artefact files relative to the update xml.
 */
public class DistributingProjectFetcher extends ProjectFetcher
{

  private final Path file;


  /**
   * @param aFile the file
   */
  public DistributingProjectFetcher(Path aFile)
  {
    file = aFile;
  }


  private void setArtefactFiles(List<ArtefactType> artefacts)
  {
    // Artefacts resolve against the xml's directory, e.g. /opt/upd/update.xml with local path
    // libs/a.jar gives /opt/upd/libs/a.jar.
    Path parent = file.getParent();
    for (ArtefactType artefactType : artefacts)
    {
      Path artefactFile = parent.resolve(Utils.getLocalPath(artefactType));
      artefactType.setFile(artefactFile.toAbsolutePath().toString());
    }
  }


  @Override
  public Project getProject()
    throws IOException, SAXException, JAXBException, XMLStreamException
  {
    // The project is built on the first call only; later calls return the same cached object.
    if (project == null)
    {
      project = new Project();
      project.setProjectType(parseUpdateXml(file));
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
