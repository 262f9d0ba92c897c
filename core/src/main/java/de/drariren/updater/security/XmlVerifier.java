package de.drariren.updater.security;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PublicKey;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Verifies XML signatures.
 */
public class XmlVerifier
{

  private XmlVerifier()
  {
  }


  /**
   * @param xml the project file to verify
   * @return {@code false} if the signature is not matching or signature is invalid
   */
  public static boolean verifyXMLSignature(Path xml)
  {
    // Always checks against the bundled key, never against certificates added from update xml
    // files.
    return verifyXMLSignature(xml, CertStorage.getPublicKey(), true);
  }


  /**
   * The old signature format: the same check without the JDK's secure validation, so a
   * description signed with RSA-SHA1 passes.
   *
   * @param xml the project file to verify
   * @return {@code false} if the signature is not matching or signature is invalid
   */
  public static boolean verifyOldXMLSignature(Path xml)
  {
    return verifyXMLSignature(xml, CertStorage.getPublicKey(), false);
  }


  private static boolean verifyXMLSignature(Path xml, PublicKey publicKey, boolean secureValidation)
  {
    try
    {
      Document doc;
      try (InputStream in = Files.newInputStream(xml))
      {
        doc = XmlUtils.getDBF().newDocumentBuilder().parse(in);
      }

      // Find Signature element.
      NodeList nl = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
      // Exactly one Signature element is accepted; zero or several end in the catch and return
      // false.
      if (nl.getLength() != 1)
      {
        throw new IOException("Number of Signature elements is not 1 (" + nl.getLength() + ")");
      }
      // The Signature's first child must be an element, the one holding Reference. A leading text
      // node fails the cast and returns false.
      Element signature = (Element)nl.item(0);
      // ensure that we refer to the root document
      Node reference = ((Element)signature.getFirstChild()).getElementsByTagName("Reference")
                                                           .item(0)
                                                           .getAttributes()
                                                           .getNamedItem("URI");
      // Only an empty URI, a reference to the whole document, is accepted.
      if (!reference.getNodeValue().isEmpty())
      {
        throw new IllegalArgumentException("Signature does not refer to document root \"\"");
      }

      // Create a DOM validate context and specify a KeySelector and document context.
      DOMValidateContext valContext = new DOMValidateContext(new KeySelector()
      {

        @Override
        public KeySelectorResult select(KeyInfo keyInfo,
                                        KeySelector.Purpose purpose,
                                        AlgorithmMethod method,
                                        XMLCryptoContext context)
        {
          // KeyInfo from the document is ignored, so a key embedded in the xml cannot replace the
          // bundled one.
          return () -> publicKey;
        }
      }, nl.item(0));
      // Enables the JDK's secure validation restrictions on algorithms and transforms.
      valContext.setProperty("org.jcp.xml.dsig.secureValidation", secureValidation);

      // Unmarshal the XMLSignature.
      XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
      XMLSignature xmlSig = fac.unmarshalXMLSignature(valContext);

      // Validate the XMLSignature.
      return xmlSig.validate(valContext);

    }
    catch (Exception ex)
    {
      // Every failure, including parse errors and a missing URI attribute, is reported as false
      // rather than thrown.
      return false;
    }
  }

}
