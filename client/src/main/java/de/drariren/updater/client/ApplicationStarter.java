/*
 * Reads a locally stored project description through LocalProjectFetcher when constructed. It then
 * registers the project's software and configuration artefacts, plus any extracted files, on its
 * own UpdaterClassLoader, and launches the project's main class through that loader.
 * addArtefactsToClassLoader must run before run, because run resolves the main class only through
 * this loader.
 */
package de.drariren.updater.client;

import de.drariren.updater.Logger;
import de.drariren.updater.Project;
import de.drariren.updater.fetching.LocalProjectFetcher;

import javax.xml.bind.JAXBException;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.nio.file.Path;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

import org.xml.sax.SAXException;

public class ApplicationStarter
{

  private final Project project;

  private final UpdaterClassLoader classLoader = new UpdaterClassLoader();

  public ApplicationStarter(Path updateFile, Path libsFolder)
  {
    LocalProjectFetcher localProjectFetcher = new LocalProjectFetcher(updateFile, libsFolder);
    try
    {
      project = localProjectFetcher.getProject();
    }
    catch (IOException | SAXException | JAXBException | XMLStreamException e)
    {
      // Any read or parse failure of the update file is rethrown unchecked as SecurityException,
      // so construction either yields a project or fails.
      throw new SecurityException(e);
    }
  }

  public void addArtefactsToClassLoader(Set<Path> extractedFiles)
  {
    for ( var artefact : project.getSoftware().getArtefacts().getArtefact() )
    {
      classLoader.addArtefact(artefact);
    }
    for ( var artefact : project.getConfiguration().getArtefacts().getArtefact() )
    {
      classLoader.addArtefact(artefact);
    }

    // A null set just means there are no extracted files; a file whose URL cannot be built is
    // logged and skipped while the rest are still added.
    if (extractedFiles != null)
    {
      for ( Path file : extractedFiles )
      {
        try
        {
          classLoader.addURL(file.toUri().toURL());
        }
        catch (MalformedURLException e)
        {
          Logger.error("Could not add extracted artefact " + file + " to class loader", e);
        }
      }
    }

    Logger.debug(classLoader.getFormattedList());
  }

  public void run(String[] args)
  {
    try
    {
      Class<?> c = classLoader.loadClass(project.getSoftware().getMainClass());
      // The context class loader is switched before main is invoked so that the launched code also
      // resolves classes through the updater loader.
      Thread.currentThread().setContextClassLoader(classLoader);
      Method main = c.getMethod("main", String[].class);
      // The args array is wrapped in an Object array so it reaches main as its single String[]
      // parameter instead of being spread as varargs.
      main.invoke(c, new Object[] { args });
    }
    catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e)
    {
      throw new IllegalArgumentException("The provided update file points to a main method that can't be started", e);
    }
  }
}
