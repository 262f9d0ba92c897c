package de.drariren.updater.security;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * XML helpers of the signature code.
 */
public class XmlUtils
{

  private XmlUtils()
  {
  }


  /**
   * @return a namespace-aware factory that reads no DTD and no external entity
   * @throws ParserConfigurationException if the parser lacks one of these features
   */
  public static DocumentBuilderFactory getDBF() throws ParserConfigurationException
  {
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    dbf.setNamespaceAware(true);
    dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
    dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    dbf.setExpandEntityReferences(false);
    return dbf;
  }
}
