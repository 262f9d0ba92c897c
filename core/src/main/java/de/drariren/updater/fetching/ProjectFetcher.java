package de.drariren.updater.fetching;

import com.sun.istack.Nullable;

import de.drariren.updater.ArchType;
import de.drariren.updater.ArtefactListType;
import de.drariren.updater.ArtefactType;
import de.drariren.updater.CertificateListType;
import de.drariren.updater.Logger;
import de.drariren.updater.OSType;
import de.drariren.updater.Project;
import de.drariren.updater.ProjectType;
import de.drariren.updater.security.CertStorage;
import de.drariren.updater.security.XmlVerifier;
import de.drariren.updater.utils.SystemEnvironment;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.xml.sax.SAXException;

/**
 * Utils for fetching project type from file.
 */
public abstract class ProjectFetcher
{

  /**
   * Filled lazily by the subclasses' getProject and returned as-is on later calls.
   */
  protected Project project;


  /**
   * @return project
   * @throws IOException in case of problems with the file system
   * @throws SAXException on XML Schema violation
   * @throws JAXBException on XML errors
   * @throws XMLStreamException on XMLStream errors
   * @throws GeneralSecurityException on signature problems
   */
  @Nullable
  public abstract Project getProject()
    throws IOException,
      SAXException,
      JAXBException,
      XMLStreamException,
      GeneralSecurityException;


  /**
   * Parse file and fetch certificate and remove mismatching artifacts.
   * 
   * @param path path of XML file
   * @return the project type
   * @throws XMLStreamException on error
   * @throws JAXBException on XML errors
   * @throws IOException on file system I/O errors
   * @throws SAXException on XML Schema violation
   */
  protected ProjectType loadProjectType(Path path) throws XMLStreamException, JAXBException, IOException, SAXException
  {
    // Order matters: the signature is checked before the certificate inside the xml is added as
    // trusted. A document whose signature fails throws here and adds no trust anchor.
    ProjectType projectType = parseUpdateXml(path);
    verifyProjectType(path, projectType);
    X509Certificate certificate = getCertificate(projectType);
    if (certificate != null)
    {
      // Trust the new Certificate now
      CertStorage.getInstance().addTrustedCertificate(certificate);
    }
    else
    {
      Logger.info("No certificate was retrieved from the update xml");
    }
    // Filtering runs after verification, so the signature covers the lists as received, not the
    // filtered ones.
    removeMismatchedOsArch(projectType.getSoftware().getArtefacts());
    removeMismatchedOsArch(projectType.getConfiguration().getArtefacts());
    return projectType;
  }


  @Nullable
  public static ProjectType parseUpdateXml(Path path)
    throws IOException, SAXException, JAXBException, XMLStreamException
  {

    // validate against the schema
    SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
    // Enables the JAXP secure processing limits while the schemas are compiled.
    factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);

    // The xmldsig schema is compiled in with update.xsd so the embedded Signature element is
    // validated too.
    Source[] schemas = {new StreamSource(ProjectType.class.getResourceAsStream("/xsd/xmldsig-core-schema.xsd")),
                        new StreamSource(ProjectType.class.getResourceAsStream("/xsd/update.xsd"))};
    Schema schema = factory.newSchema(schemas);

    JAXBContext context = JAXBContext.newInstance("de.drariren.updater");
    Unmarshaller unmarshaller = context.createUnmarshaller();

    // With the schema set, unmarshalling throws on any document that does not validate.
    unmarshaller.setSchema(schema);

    XMLInputFactory xif = XMLInputFactory.newFactory();
    // External entities and DTDs are switched off, so the reader pulls in no outside content.
    xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
    xif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
    @SuppressWarnings("rawtypes")
    JAXBElement jaxbElement;
    try (InputStream in = Files.newInputStream(path))
    {
      XMLStreamReader xsr = xif.createXMLStreamReader(in);
      jaxbElement = (JAXBElement)unmarshaller.unmarshal(xsr);
      xsr.close();
    }

    // The root element must hold a ProjectType; any other value type causes a ClassCastException.
    return (ProjectType)jaxbElement.getValue();

  }


  /**
   * Validate file and parsed result.
   *
   * @param xml file to validate
   * @param projectType parsed file
   */
  protected static void verifyProjectType(Path xml, ProjectType projectType)
  {
    // A document without a Signature element is rejected before the signature itself is checked.
    if (projectType.getSignature() == null)
    {
      throw new SecurityException("project xml file is not signed.");
    }
    // verify Signature
    if (!XmlVerifier.verifyXMLSignature(xml))
    {
      throw new SecurityException("Signature of project xml file is invalid.");
    }
  }


  /**
   * Parse certificate from ProjectType and return it.
   * 
   * @param projectType project type of xml
   * @return the parsed certificate
   * @throws SecurityException on certificate parse error
   */
  protected static X509Certificate getCertificate(ProjectType projectType)
  {
    CertificateListType certificateList = projectType.getCertificateList();
    if (certificateList != null)
    {
      // use first cert
      List<byte[]> certificateBytes = certificateList.getCertificate();
      // Only the first certificate is used, because the loop returns or throws on its first pass.
      // A parse failure throws SecurityException instead of trying the next entry. Null is
      // returned when the list is absent or empty.
      for (byte[] bytes : certificateBytes)
      {
        try
        {
          return (X509Certificate)CertificateFactory.getInstance("X509")
                                                    .generateCertificate(new ByteArrayInputStream(bytes));
        }
        catch (CertificateException e)
        {
          throw new SecurityException(e);
        }
      }
    }
    return null;
  }


  /**
   * Remove artefacts from the list that do not match the current OS/architecture.
   * 
   * @param artefactTypes list of artefacts
   */
  protected static void removeMismatchedOsArch(ArtefactListType artefactTypes)
  {
    OSType os = SystemEnvironment.currentOSType();
    ArchType arch = SystemEnvironment.currentArchType();
    List<ArtefactType> artefacts = artefactTypes.getArtefact();
    // An artefact is kept only when os and arch are each unset or equal to the current value. For
    // example, os null with a matching arch is kept. && binds tighter than ||, so each pair is
    // tested on its own.
    artefacts.removeIf(artefact -> artefact.getOs() != null && artefact.getOs() != os
                                   || artefact.getArch() != null && artefact.getArch() != arch);
  }
}
