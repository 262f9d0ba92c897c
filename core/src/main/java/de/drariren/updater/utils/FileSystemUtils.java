package de.drariren.updater.utils;

import de.drariren.updater.Logger;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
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


  /**
   * Deletes the directory with everything below it.
   */
  public static void deleteDirectory(Path directory) throws IOException
  {
    try (Stream<Path> tree = Files.walk(directory))
    {
      // deepest paths first, so each directory is empty when it is deleted
      for (Path path : tree.sorted(Comparator.reverseOrder()).collect(Collectors.toList()))
      {
        Files.delete(path);
      }
    }
  }

  public static void moveDirectory(Path from, Path to) throws IOException
  {
    Files.move(from, to);
  }

  /**
   * @return false if the file exists and could not be deleted
   */
  public static boolean tryDeleteFile(Path file)
  {
    try
    {
      Files.deleteIfExists(file);
      return true;
    }
    catch (IOException e)
    {
      Logger.debug("Could not delete " + file, e);
      return false;
    }
  }

  /**
   * @return false if the directory could not be created
   */
  public static boolean tryCreateDirectories(Path directory)
  {
    try
    {
      Files.createDirectories(directory);
      return true;
    }
    catch (IOException e)
    {
      Logger.debug("Could not create " + directory, e);
      return false;
    }
  }

}
