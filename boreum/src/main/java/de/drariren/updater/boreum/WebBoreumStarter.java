/*
 * Starts a signing application at most once per lock held in the temp directory, and records
 * setup-file arguments in the user preferences node de/drariren/webboreum/setupfile. main
 * redirects stdout and stderr to timestamped log files, then checks the lock. The first instance
 * takes the lock, stores its arguments and reflectively calls WebSigner.main with whatever
 * arguments could not be stored. Later instances only store their arguments. Each store first
 * clears the node, so it holds only the entries of the latest call.
 */
package de.drariren.updater.boreum;

import de.drariren.updater.Logger;
import de.drariren.updater.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

public class WebBoreumStarter
{
  protected static final String LOCK_FILE = "WebBoreum.lock";
  
  /**
   * The lock sits directly in java.io.tmpdir, so every launch that shares that temp directory sees
   * the same lock.
   */
  protected final File         lockfile    = new File(new File(System.getProperty("java.io.tmpdir")), LOCK_FILE);
  
  
  /**
   * Liest die Datei $TEMP\WebBoreum.lock und prüft ob gelockt.
   * 
   * @return true falls gelockt.
   */
  private boolean isLocked()
  {
    return Utils.isLocked(lockfile);
  }
  
  /**
   * Lockt die Datei $TEMP\WebBoreum.lock.
   */
  private void lock()
  {
    try
    {
      Utils.lock(lockfile);
    }
    catch (IOException e)
    {
      Logger.error("", e);
    }
    
    // The hook is registered even when locking failed, so unlock runs at normal JVM exit either
    // way.
    Runtime.getRuntime().addShutdownHook(new Thread(() -> {
      unlock();
    }));
  }
  
  /**
   * Entlockt/löscht die Datei $TEMP\WebBoreum.lock. Wenn die Datei noch auf
   * der Platte stehen bleiben sollte, wird sie nur bei System.exit, d.h.,
   * durch einen ShutdownHook vom System weggeräumt.
   */
  private void unlock()
  {
    Utils.unlock(lockfile);
  }
  
  /**
   * Speichert die mitgegeben Parameter dauerhaft
   * in den Benutzereinstellungen.
   * @param args Java Argumente: Downloadlink zum "setup.govws"
   */
  private void storeArguments(String [] args)
  {
    processParameters(args);
  }
  
  private String [] processParameters(String [] args)
  {
    // Returning null here means the first instance calls WebSigner.main with a null array.
    if (args == null || args.length == 0) {
      Logger.error("args = " + args);
      Logger.error("Filename as args expected.");
      return null;
    }
    
    Logger.info("args size : " + args.length);
    Logger.info("Downloaded file: " + args[0]);
    
    // store in regestry
    Preferences pref = Preferences.userRoot().node("de").node("drariren").node("webboreum").node("setupfile");
    try
    {
      // Clearing before adding drops entries left by earlier calls.
      pref.clear();
      pref.flush();
    }
    catch (BackingStoreException ex)
    {
      Logger.error(ex);
    }
    
    // The mutable copy lets the iterator remove each stored argument; whatever remains is
    // returned.
    List<String> arguments = new ArrayList<>();
    for (String arg : args)
    {
      Logger.info("setup file: " + arg);
      arguments.add(arg);
    }
    // All keys of one call share this timestamp and differ only by the counter, e.g. two stored
    // arguments become <millis>_0 and <millis>_1.
    long time = System.currentTimeMillis();
    int i = 0;
    for (Iterator<String> it = arguments.iterator(); it.hasNext();)
    {
      String arg = it.next();
      File file = new File(arg);
      // A file counts as local when it loads as a properties file with a signer.process entry; its
      // path itself is then stored.
      if (isLocalFile(file)) {
        Logger.info("is local? true : " + arg);
        pref.put(time + "_" + i++, arg);
        try
        {
          pref.flush();
        }
        catch (Exception e)
        {
          Logger.error(e.getMessage());
        }
        Logger.info("path: " + arg);
        
        it.remove();
      }
      else
      {
        Logger.info("URL in setup file is not local: " + arg);
        try (InputStream is = new FileInputStream(file))
        {
          Reader isr = new InputStreamReader(is, StandardCharsets.UTF_8);
          try (BufferedReader br = new BufferedReader(isr))
          {
            // Otherwise the file's first line is stored as the URL. An empty file yields null,
            // which Preferences.put rejects with a NullPointerException. That exception, like an
            // unreadable file, lands in the catch and leaves the argument in the list.
            String url = br.readLine();
            pref.put(time + "_" + i++, url);
            pref.flush();
            Logger.info("Preferences url: " + url);
            it.remove();
          }
        }
        catch (Exception e)
        {
          Logger.error("Failed read file from URL: " + arg, e);
        }
      }
    }
    
    return arguments.toArray(new String []{});
  }
  
  private boolean isLocalFile(File file)
  {
    Properties props = new Properties();
    try (InputStream is = new FileInputStream(file))
    {
      props.load(is);
      // An empty or missing properties file, or one without signer.process, is treated as not
      // local; read errors are logged and also give false.
      if (props.isEmpty()) {
        return false;
      }
      if (props.getProperty("signer.process", null) == null) {
        return false;
      }
      return true;
    }
    catch (IOException ex)
    {
      Logger.error("File is not local: " + ex.getMessage());
      return false;
    }
  }
  
  private void startOfflineApp(String [] args)
  {
    try
    {
      Class<?> c = Class.forName("de.bos_bremen.ecard.client.WebSigner");
      Method main = c.getMethod("main", String [].class);
      // The receiver is ignored for a static method. Wrapping args in Object[] passes the array as
      // the single String[] parameter instead of spreading it as separate arguments.
      main.invoke(c, new Object[] {args});
    }
    catch (Exception e)
    {
      Logger.error(e);
    }
  }
  

  public static void main(String [] args)
      throws IOException
  {
    try
    {
      File tempDir = new File(System.getProperty("java.io.tmpdir"), "Drariren KG");
      tempDir = new File(tempDir, "DrarirenBoreumWebEdition");
      // The log folder is handed to BoreumStarter.delete and then recreated if absent, before the
      // streams are redirected into it.
      BoreumStarter.delete(tempDir);
      if (!tempDir.exists()) {
        tempDir.mkdirs();
      }
      // Each stream takes its own currentTimeMillis call, so the .out and .err file names can
      // carry different stamps.
      System.setOut(new PrintStream(new File(tempDir, System.currentTimeMillis() + ".out.log")));
      System.setErr(new PrintStream(new File(tempDir, System.currentTimeMillis() + ".err.log")));
      Logger.info("Logfiles in: " + tempDir.getAbsolutePath());
    }
    catch (FileNotFoundException e)
    {
      Logger.error(e);
    }
    
    if (args == null || args.length == 0) { 
      Logger.error("args as downloaded local file setup.gov-ws expected.");
    } else {
      Logger.info("args.length = " + args.length);
      Logger.info("Downloaded setup.gov-ws: " + args[0]);
    }

    WebBoreumStarter s = new WebBoreumStarter();

    // The lock state alone decides whether this process launches the application or only records
    // its arguments.
    boolean wasLocked = s.isLocked();
    Logger.info("was locked: " + wasLocked);
    if (wasLocked)
    {
      // Zweite oder weitere Instanz wurde gestartet
      s.storeArguments(args);
    }
    else
    {
      // Die erste Instanz wurde gestartet
      Logger.info("lock ... ");
      s.lock(); // -> lock file

      s.startOfflineApp(s.processParameters(args));
    }
  }
  
}
