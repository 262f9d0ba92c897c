package de.drariren.updater.client.utils;

import de.drariren.updater.Logger;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class FileSystemUtils
{

  private FileSystemUtils()
  {
  }

  /**
   * Checks whether a not yet existing file can be written by creating and deleting it.
   */
  public static boolean isNonexistentFileWritable(final Path file)
  {
    boolean result;
    try
    {
      // Fails if the file already exists, because createFile does not overwrite. If delete fails,
      // the result is false and the file may remain.
      Files.createFile(file);
      result = Files.isWritable(file);
      Files.delete(file);
    }
    catch (IOException e)
    {
      result = false;
    }
    return result;
  }

  /**
   * Checks whether all direct children of the directory are writable. An empty directory is tested
   * with a temporary file. If recursive, subdirectories are checked one level deeper.
   */
  public static boolean isDirectoryWritable(final Path directory, boolean recursive)
  {
    if (!Files.isDirectory(directory))
    {
      return false;
    }

    List<Path> directChildren;
    try (Stream<Path> childrenStream = Files.list(directory))
    {
      directChildren = childrenStream.collect(Collectors.toList());
    }
    catch (IOException e)
    {
      return false;
    }

    // Only an empty directory is probed by creating a file; otherwise just the children are
    // checked, not the directory itself.
    if (directChildren.isEmpty())
    {
      Path tempFile = directory.resolve(".TEMPORARY_TEST_FILE");
      boolean result = isNonexistentFileWritable(tempFile);
      Logger.debug((result ? "Can" : "Can't") + " write file " + tempFile);
      return result;
    }
    else
    {
      for (Path directChild : directChildren)
      {
        if (!Files.isWritable(directChild))
        {
          Logger.debug("writable = false -> " + directChild);
          return false;
        }
        else if (recursive && Files.isDirectory(directChild))
        {
          // Passing false limits the recursion to one level below the directory.
          if (!isDirectoryWritable(directChild, false))
          {
            return false;
          }
        }
      }
      return true;
    }
  }

}
