package de.drariren.updater.security;

import de.drariren.updater.Logger;

import java.io.IOException;
import java.nio.file.Path;
import java.security.CodeSigner;
import java.security.GeneralSecurityException;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.stream.Collectors;

/**
 * Verifies jar files.
 */
public class JarVerifier
{

  private JarVerifier()
  {
  }


  /**
   * @param file the jar file
   * @param jarFile the jar file
   * @param signedEntries the signed entries
   * @throws IOException on I/O error
   * @throws SecurityException on verification error
   */
  private static void verifySignedEntries(Path file,
                                          JarFile jarFile,
                                          Set<String> signedEntries)
    throws IOException, SecurityException
  {

    boolean anySigners = false;
    // Copy of the manifest-listed names; every name found in the jar is removed, so leftovers are
    // listed entries that are missing.
    Set<String> originallySignedEntries = new HashSet<>(signedEntries);
    ZipFileLimiter zipFileLimiter = new ZipFileLimiter(file);
    // validate the code signers of each entry
    for (Enumeration<JarEntry> entries = jarFile.entries(); entries.hasMoreElements();)
    {
      JarEntry entry = entries.nextElement();
      zipFileLimiter.addEntry();
      ZipFileLimiter.SafeInputStream stream = zipFileLimiter.getSafeInputStreamFor(jarFile.getInputStream(entry));
      // must read full stream to get CodeSigner
      stream.readAllBytes();

      CodeSigner[] codeSigners = entry.getCodeSigners();
      // getCodeSigners is null if the entry is unsigned.
      if (codeSigners != null)
      {
        // The manifest itself does not count as a signed entry.
        anySigners |= !entry.getName().endsWith("META-INF/MANIFEST.MF");

        GeneralSecurityException thrown = null;
        boolean validatedThisEntry = false;
        for (CodeSigner codeSigner : codeSigners)
        {
          CertPath signerCertPath = codeSigner.getSignerCertPath();
          try
          {
            // A signer passes if its chain leads to any anchor in CertStorage, including
            // certificates added from verified update xml files.
            CertPathValidator validator = CertPathValidator.getInstance("PKIX");
            Set<TrustAnchor> trustAnchors = CertStorage.getInstance().getTrustAnchorSet();
            PKIXParameters parameters = new PKIXParameters(trustAnchors);
            // Revocation is not checked, so validation needs no CRL or OCSP access.
            parameters.setRevocationEnabled(false);
            validator.validate(signerCertPath, parameters);
            validatedThisEntry = true;
            break;
          }
          catch (GeneralSecurityException e)
          {
            thrown = e;
          }
        }

        // An entry fails only if none of its signers validates; the last signer's exception
        // becomes the cause.
        if (!validatedThisEntry)
        {
          throw new SecurityException(jarFile.getName(), thrown);
        }
      }
      else if (signedEntries.contains(entry.getName()))
      {
        // listed with a digest in the manifest but not covered by any signature file
        throw new SecurityException("jar entry " + entry.getName() + " has no code signers in " + jarFile.getName());
      }

      originallySignedEntries.remove(entry.getName());
    }

    // Entries that the manifest does not list are not rejected here; verifyUnsignedEntries decides
    // which of them may exist.
    if (!anySigners)
    {
      Logger.error("Unsigned jar file was found in libs folder: " + jarFile.getName());
      throw new SecurityException("no code signers could be retrieved for " + jarFile.getName());
    }

    // check that the list is now empty, i.e. that each signed entry is present in the jar
    if (!originallySignedEntries.isEmpty())
    {
      Logger.error("Signed jar file has been manipulated: " + jarFile.getName());
      throw new SecurityException("some signed entries have been removed from " + jarFile.getName() + ": "
                                  + String.join(", ", originallySignedEntries));
    }
  }


  /**
   * Fills signed with manifest sections that have any *-Digest attribute, such as
   * "SHA-256-Digest", and unsigned with every other non-directory entry. Both sets belong to the
   * caller.
   */
  private static void getUnsignedEntries(Path file,
                                         JarFile jarFile,
                                         Set<String> signed,
                                         Set<String> unsigned)
    throws IOException
  {

    JarEntry manifestFile = jarFile.getJarEntry("META-INF/MANIFEST.MF");
    // a jar without a manifest is unsigned
    if (manifestFile == null)
    {
      throw new SecurityException("no manifest in " + jarFile.getName());
    }
    Manifest manifest = new Manifest(jarFile.getInputStream(manifestFile));
    Map<String, Attributes> manifestEntry = manifest.getEntries();
    // The files listed in the MANIFEST.MF are signed
    // The names are relative to the zip root
    for (Map.Entry<String, Attributes> entry : manifestEntry.entrySet())
    {
      String name = entry.getKey();
      Attributes attributes = entry.getValue();
      // signed jar entries contain the digest algorithm in the attribute name (<digest>-Digest),
      // so it is enough to check whether the attribute ends with the string "-Digest"
      for (Object key : attributes.keySet())
      {
        if (key instanceof Attributes.Name && key.toString().endsWith("-Digest"))
        {
          signed.add(name);
        }
      }
    }

    ZipFileLimiter zipFileLimiter = new ZipFileLimiter(file);
    // collect all non-directory entries that are not listed as signed in the MANIFEST.MF.
    // Note that the MANIFEST.MF does not list itself.
    for (Enumeration<JarEntry> entries = jarFile.entries(); entries.hasMoreElements();)
    {
      JarEntry entry = entries.nextElement();
      zipFileLimiter.addEntry();
      if (entry.isDirectory() || signed.contains(entry.getName()))
      {
        continue;
      }
      unsigned.add(entry.getName());
    }

  }


  /**
   * Extensions are compared case-sensitively: "CERT.RSA" and "SIG-A.p7" are signature blocks,
   * "SIG-A.abcd" throws, and "CERT.rsa" is not one.
   */
  private static boolean isDigitalSignature(JarEntry entry)
  {
    String shortName = entry.getName().substring(entry.getName().lastIndexOf("/") + 1);
    int period = shortName.lastIndexOf(".");
    String extension = shortName.substring(period + 1);
    String withoutExtension = shortName.substring(0, period);

    // The standard digital signature file extensions are:
    // RSA - PKCS #7 signature provided by RSA
    // DSA - PKCS #7 signature provided by DSA
    // EC - PKCS #7 signature provided by EC
    // SIG- Any other PKCS #7 signature
    List<String> recognizedDigitalSignatureExtensions = List.of("RSA", "DSA", "EC");
    if (recognizedDigitalSignatureExtensions.contains(extension))
    {
      return true;
    }
    if (withoutExtension.startsWith("SIG-"))
    {
      if (!extension.matches("^[a-zA-Z0-9]{1,3}$"))
      {
        throw new SecurityException("the file extension of the digital signature file " + entry.getName()
                                    + " may only be 1 to 3 alphanumerical characters");
      }
      return true;
    }

    return false;
  }


  /**
   * Unsigned entries may only sit directly in META-INF and only be MANIFEST.MF, .SF files or
   * signature block files, paired by base name. CERT.SF with CERT.RSA passes; CERT.SF or CERT.RSA
   * alone fails.
   */
  private static void verifyUnsignedEntries(JarFile jarFile,
                                            Set<String> unsignedEntries)
    throws SecurityException
  {

    String metaInf = "META-INF/";

    Set<String> signatureFiles = new HashSet<>();
    // digital signatures as mapping of signature file name -> ('RSA'|'DSA'|'EC'|SIG-<alnum>{1,3})
    Map<String, List<String>> digitalSignatures = new HashMap<>();
    for (String entryName : unsignedEntries)
    {
      JarEntry entry = jarFile.getJarEntry(entryName);

      // Every "META-INF/" occurrence is removed. Together with the prefix check, "META-INF/sub/x"
      // still contains '/' and is rejected.
      String lastPartOfEntryName = entryName.replace(metaInf, "");

      if (!entryName.startsWith(metaInf) || lastPartOfEntryName.contains("/"))
      {
        throw new SecurityException("jar entry " + entryName + " is unsigned and outside of META-INF/");
      }
      if (!lastPartOfEntryName.contains("."))
      {
        throw new SecurityException("the jar file " + jarFile.getName() + " contains an invalid entry: " + entryName);
      }
      String name = lastPartOfEntryName.substring(0, lastPartOfEntryName.lastIndexOf("."));
      String extension = lastPartOfEntryName.substring(lastPartOfEntryName.lastIndexOf(".") + 1);
      if (extension.equals("SF"))
      {
        signatureFiles.add(name);
      }
      else if (isDigitalSignature(entry))
      {
        // One base name can collect several block files, for example CERT.RSA and CERT.EC.
        digitalSignatures.putIfAbsent(name, new ArrayList<>());
        digitalSignatures.get(name).add(extension);
      }
      else if (!lastPartOfEntryName.equals("MANIFEST.MF"))
      {
        throw new SecurityException("the jar file " + jarFile.getName() + " contains an invalid entry: " + entryName);
      }
    }

    // for each signature file there must be a digital signature file
    for (String signature : signatureFiles)
    {
      if (!digitalSignatures.containsKey(signature) || digitalSignatures.get(signature).isEmpty())
      {
        throw new SecurityException("no digital signature exists for the signature '" + signature
                                    + "' in the jar file " + jarFile.getName());
      }

      // Removing matched names leaves only block files that have no .SF file.
      digitalSignatures.remove(signature);
    }

    // each digital signature file must have a corresponding signature file
    if (!digitalSignatures.isEmpty())
    {
      String files = digitalSignatures.entrySet().stream().map(pair -> {
        String blockFiles = pair.getValue()
                                .stream()
                                .map(digitalSignatureExtension -> pair.getKey() + "." + digitalSignatureExtension)
                                .collect(Collectors.joining(", "));
        return "[ " + blockFiles + "]";
      }).collect(Collectors.joining(", "));
      throw new SecurityException("jar file " + jarFile.getName()
                                  + " contains digital signatures without corresponding signature file: " + files);
    }

  }


  /**
   * @param file the jar file to verify
   * @throws IOException on I/O error
   * @throws SecurityException on verification error
   */
  public static void verify(Path file)
    throws IOException, SecurityException
  {
    Logger.debug("Verifying jar file " + file);
    // Order matters: entries are first split by the manifest into signed and unsigned. Signed
    // entries are then read and their signer chains validated. Finally the unsigned ones are
    // limited to signature files. The jar is closed on any exception.
    try (JarFile jar = new JarFile(file.toFile()))
    {
      Set<String> signedEntries = new HashSet<>();
      Set<String> unsignedEntries = new HashSet<>();
      getUnsignedEntries(file, jar, signedEntries, unsignedEntries);
      verifySignedEntries(file, jar, signedEntries);
      verifyUnsignedEntries(jar, unsignedEntries);
    }
  }

}
