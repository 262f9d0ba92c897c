/*
 * Holds artefact jars in a class loader that starts with no URLs and makes addURL public, so jars
 * can be added after it is built. getFormattedList lists the current URLs, each with its manifest
 * Implementation-Version when present.
 */
package de.drariren.updater.client;

import de.drariren.updater.ArtefactType;
import de.drariren.updater.Logger;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.jar.Attributes;
import java.util.jar.JarFile;

/**
 * {@link URLClassLoader} which overrides the {@link #addURL(URL)} method to make it public.
 */
public class UpdaterClassLoader extends URLClassLoader
{

  public UpdaterClassLoader()
  {
    super(new URL[0]);
  }

  @Override
  public void addURL(URL url)
  {
    super.addURL(url);
  }

  public void addArtefact(ArtefactType artefact)
  {
    try
    {
      // A null file would make Path.of throw a NullPointerException that is not caught here, so
      // the artefact is logged and skipped.
      if (artefact.getFile() == null)
      {
        Logger.error("Artefact file is null for " + artefact.getName());
        return;
      }
      addURL(Path.of(artefact.getFile()).toUri().toURL());
    }
    catch (MalformedURLException e)
    {
      Logger.error("Could not add file " + artefact.getFile() + " as url to class loader path", e);
    }
  }

  public String getFormattedList()
  {
    StringBuilder sb = new StringBuilder("\n\nLoadable jar files:\n");

    URL[] urls = getURLs();
    for (URL url : urls)
    {
      String path;
      try
      {
        // Going through the URI decodes escapes such as %20; if that fails, the raw URL path is
        // used instead.
        path = Path.of(url.toURI()).toAbsolutePath().toString();
      }
      catch (URISyntaxException e)
      {
        path = url.getPath();
      }

      sb.append("  ").append(path);
      // Paths that cannot be opened as a jar, such as directories, throw IOException and are
      // listed without a version.
      try (JarFile jarFile = new JarFile(path))
      {
        if (jarFile.getManifest() != null
            && jarFile.getManifest().getMainAttributes().containsKey(Attributes.Name.IMPLEMENTATION_VERSION))
        {
          sb.append(" (");
          sb.append(jarFile.getManifest().getMainAttributes().getValue(Attributes.Name.IMPLEMENTATION_VERSION));
          sb.append(")");
        }
      }
      catch (IOException e)
      {
        // we can ignore
      }
      sb.append("\n");
    }
    sb.append('\n');
    return sb.toString();
  }
}
