/*
 * Makes an installed file tree writable for everyone, recursively, but only when
 * Utils.runningInConsole reports true. On Windows it prepends an allow entry for the Everyone
 * account to the ACL, with a wider permission set for directories than for files. Elsewhere it
 * adds read and write for others to the POSIX permissions. The top-level call passes null lists
 * and a null account name, so the entries and the wmic account lookup are built once from the
 * root's ACL and then handed down to every descendant.
 */
package de.drariren.updater.client;

import de.drariren.updater.Logger;
import de.drariren.updater.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclEntryPermission;
import java.nio.file.attribute.AclEntryType;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

public final class ChmodUtil
{

  /**
   * The well-known Windows SID of the Everyone group; getEveryoneAccount searches the wmic output
   * for it to find the account name.
   */
  private static final String EVERYONE_SID = "S-1-1-0";

  private ChmodUtil()
  {
  }

  /**
   * fileToChange must exist, since its attributes are read, and both ACL lists must be null on the
   * first call. Most failures to set permissions are logged rather than thrown, but a failing
   * account lookup or ACL read throws IOException.
   */
  public static void setWritableRecursively(Path fileToChange,
                                            List<AclEntry> aclListDirs,
                                            List<AclEntry> aclListFiles,
                                            String everyoneAccountName) throws IOException
  {
    if (!Utils.runningInConsole())
    {
      // permissions are only changed when running in a console
      return;
    }

    // The os.name value is lowercased with Locale.ENGLISH so that the match does not depend on the
    // default locale.
    if (System.getProperty("os.name").toLowerCase(Locale.ENGLISH).startsWith("windows"))
    {
      // on Windows, grant everyone write access through ACL entries
      AclFileAttributeView aclView = Files.getFileAttributeView(fileToChange, AclFileAttributeView.class);
      // Only the first call builds the entries; recursive calls receive the lists already built,
      // so every descendant gets a copy of the root's existing ACL with the new entry first, not
      // its own ACL.
      if (aclListDirs == null)
      {
        everyoneAccountName = getEveryoneAccount();
        AclEntry.Builder aclBuilder = AclEntry.newBuilder();
        aclBuilder.setPrincipal(fileToChange.getFileSystem().getUserPrincipalLookupService()
                                            .lookupPrincipalByName(everyoneAccountName));
        aclBuilder.setPermissions(AclEntryPermission.APPEND_DATA,
                                  AclEntryPermission.READ_DATA,
                                  AclEntryPermission.READ_ACL,
                                  AclEntryPermission.WRITE_ATTRIBUTES,
                                  AclEntryPermission.SYNCHRONIZE,
                                  AclEntryPermission.WRITE_NAMED_ATTRS,
                                  AclEntryPermission.READ_NAMED_ATTRS,
                                  AclEntryPermission.WRITE_DATA,
                                  AclEntryPermission.READ_ATTRIBUTES,
                                  AclEntryPermission.ADD_FILE,
                                  AclEntryPermission.ADD_SUBDIRECTORY,
                                  AclEntryPermission.DELETE_CHILD,
                                  AclEntryPermission.LIST_DIRECTORY,
                                  AclEntryPermission.WRITE_OWNER,
                                  AclEntryPermission.EXECUTE,
                                  AclEntryPermission.DELETE);
        aclBuilder.setType(AclEntryType.ALLOW);
        aclListDirs = new ArrayList<>(aclView.getAcl());
        // Inserting at index 0 places the allow entry ahead of all entries copied from the
        // existing ACL.
        aclListDirs.add(0, aclBuilder.build());
      }
      // The file entry leaves out the directory rights ADD_FILE, ADD_SUBDIRECTORY, DELETE_CHILD,
      // LIST_DIRECTORY and EXECUTE, and it reuses the account name resolved for the directory
      // entry.
      if (aclListFiles == null)
      {
        AclEntry.Builder aclBuilder = AclEntry.newBuilder();
        aclBuilder.setPrincipal(fileToChange.getFileSystem().getUserPrincipalLookupService()
                                            .lookupPrincipalByName(everyoneAccountName));
        aclBuilder.setPermissions(AclEntryPermission.APPEND_DATA,
                                  AclEntryPermission.READ_DATA,
                                  AclEntryPermission.READ_ACL,
                                  AclEntryPermission.WRITE_ATTRIBUTES,
                                  AclEntryPermission.SYNCHRONIZE,
                                  AclEntryPermission.WRITE_NAMED_ATTRS,
                                  AclEntryPermission.READ_NAMED_ATTRS,
                                  AclEntryPermission.WRITE_DATA,
                                  AclEntryPermission.READ_ATTRIBUTES,
                                  AclEntryPermission.WRITE_OWNER,
                                  AclEntryPermission.DELETE);
        aclBuilder.setType(AclEntryType.ALLOW);
        aclListFiles = new ArrayList<>(aclView.getAcl());
        aclListFiles.add(0, aclBuilder.build());
      }

      if (fileToChange.toFile().isDirectory())
      {
        try
        {
          aclView.setAcl(aclListDirs);
        }
        catch (Exception e)
        {
          Logger.info("Could not set directory " + fileToChange
                      + " as writable. No problem as long as directory structure is unchanged. Continuing normally");
        }
      }
      else
      {
        try
        {
          aclView.setAcl(aclListFiles);
        }
        catch (Exception e)
        {
          // The log level depends on whether the file is writable anyway, so only a file that
          // stays read-only is reported as an error.
          if (fileToChange.toFile().canWrite())
          {
            Logger.info("Could not set file " + fileToChange
                        + " as writable. Should only happen with unchanged files. No problem since the file is writeable. Continuing normally");
          }
          else
          {
            Logger.error("Could not set file " + fileToChange + " as writable. Continuing, problems may occur.");
          }
        }
      }
    }
    else
    {
      // add read and write permissions for others
      try
      {
        // The returned permissions are copied into a HashSet so they can be extended before being
        // written back; only FileSystemException is caught around this.
        Set<PosixFilePermission> oldSet = new HashSet<>(Files.getPosixFilePermissions(fileToChange));
        oldSet.add(PosixFilePermission.OTHERS_READ);
        oldSet.add(PosixFilePermission.OTHERS_WRITE);
        Files.setPosixFilePermissions(fileToChange, oldSet);
      }
      catch (FileSystemException e)
      {
        if (Files.isWritable(fileToChange))
        {
          Logger.debug("Can not set file as writable, but it already is. Continuing normally");
        }
        else
        {
          Logger.info("File " + fileToChange + " could not be set writable!", e);
        }
      }
    }

    Logger.debug("Successfully set writable for " + fileToChange);

    // Recursion goes depth-first through listFiles; a null result, as on an I/O error, ends the
    // descent at this directory without an error.
    if (fileToChange.toFile().isDirectory())
    {
      File[] files = fileToChange.toFile().listFiles();
      if (files != null)
      {
        for ( File file : files )
        {
          setWritableRecursively(file.toPath(), aclListDirs, aclListFiles, everyoneAccountName);
        }
      }
    }
  }

  private static String getEveryoneAccount() throws IOException
  {
    String everyoneAccountName = "\\Jeder";
    // The wmic listing is read to its end and the first line containing the SID is used; the exit
    // status of the process is not checked.
    Process wmic = Runtime.getRuntime().exec("wmic path Win32_SystemAccount");
    try (BufferedReader br = new BufferedReader(new InputStreamReader(wmic.getInputStream(), StandardCharsets.UTF_8)))
    {
      Optional<String> everyoneLine = br.lines()
                                        .filter(line -> line.contains(EVERYONE_SID))
                                        .findFirst();
      if (everyoneLine.isPresent())
      {
        // The regex keeps the last whitespace-free token before the SID, so a line "a b X  S-1-1-0
        // c" yields "X" prefixed with a backslash; without a matching line the default name above
        // is returned.
        everyoneAccountName = "\\" + everyoneLine.get().replaceAll(".*\\s([^\\s]+)\\s*" + EVERYONE_SID + ".*", "$1");
      }
    }
    return everyoneAccountName;
  }

}
