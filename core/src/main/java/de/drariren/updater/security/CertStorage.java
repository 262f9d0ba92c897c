/*
 * Keeps, in one process-wide instance, the trust anchors used to validate signer certificate
 * paths. The constructor seeds the set with a built-in anchor made from the bundled PEM public
 * key. ProjectFetcher adds the certificate from a verified update xml, and JarVerifier reads the
 * set for PKIX validation. XmlVerifier uses getPublicKey directly to check xml signatures.
 */
package de.drariren.updater.security;

import com.sun.istack.Nullable;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * Helper class to store the locally trusted certificates in the active memory.
 */
public class CertStorage
{

  private static final CertStorage instance = new CertStorage();

  /** this contains the locally trusted certificates for verifying */
  private final Set<TrustAnchor> trustAnchorSet = new HashSet<>(2);

  /**
   * Static initializers run in declaration order, so this assignment runs after the instance
   * constructor has filled the field and clears it; the next getPublicKey call reads the resource
   * again.
   */
  private static PublicKey publicKey = null;


  /**
   * @return the singleton instance
   */
  public static CertStorage getInstance()
  {
    return instance;
  }


  private CertStorage()
  {
    TrustAnchor anchor = new TrustAnchor("CN=Sample Updater,O=Sample Vendor,C=DE", getPublicKey(), null);
    trustAnchorSet.add(anchor);
  }


  @Nullable
  static PublicKey getPublicKey()
  {
    if (publicKey != null)
    {
      return publicKey;
    }
    try
    {
      String key;
      try (
        InputStream is = CertStorage.class.getResourceAsStream("gov-updater_public.pem"))
      {
        // A missing resource raises NullPointerException, which the catch below does not handle.
        key = new String(Objects.requireNonNull(is).readAllBytes());
      }

      // Stripping the armor lines and line breaks leaves only the Base64 body, decoded as an X.509
      // RSA public key.
      String publicKeyPEM = key.replace("-----BEGIN PUBLIC KEY-----", "")
                               .replaceAll("[\\n\\r]", "")
                               .replace("-----END PUBLIC KEY-----", "");

      byte[] encoded = Base64.getDecoder().decode(publicKeyPEM);

      KeyFactory keyFactory = KeyFactory.getInstance("RSA");
      X509EncodedKeySpec keySpec = new X509EncodedKeySpec(encoded);
      publicKey = keyFactory.generatePublic(keySpec);
      return publicKey;
    }
    catch (IOException | GeneralSecurityException e)
    {
      // Thrown from the static instance's constructor, this surfaces as
      // ExceptionInInitializerError.
      throw new SecurityException(e);
    }
  }


  /**
   * @param certificate the certificate to be trusted
   */
  public void addTrustedCertificate(X509Certificate certificate)
  {
    trustAnchorSet.add(new TrustAnchor(certificate, null));
  }


  /**
   * @return the set of trusted certs info
   */
  public Set<TrustAnchor> getTrustAnchorSet()
  {
    // The internal set itself is returned, so certificates added later are visible to holders.
    return trustAnchorSet;
  }
}
