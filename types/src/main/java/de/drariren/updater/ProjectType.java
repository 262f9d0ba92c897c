package de.drariren.updater;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ProjectType complex type.
 * <p>
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;complexType name="ProjectType"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="Name" type="{http://www.w3.org/2001/XMLSchema}string"/&gt;
 *         &lt;element name="Installation" type="{urn:bos:update}installationType"/&gt;
 *         &lt;element name="Software" type="{urn:bos:update}SoftwareType"/&gt;
 *         &lt;element name="Configuration" type="{urn:bos:update}ConfigurationType"/&gt;
 *         &lt;element name="CertificateList" type="{urn:bos:update}CertificateListType" minOccurs="0"/&gt;
 *         &lt;element ref="{http://www.w3.org/2000/09/xmldsig#}Signature"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ProjectType", namespace = "urn:bos:update", propOrder = {"name", "installation", "software", "configuration", "certificateList", "signature"})
public class ProjectType
{

    // propOrder fixes the element order as Name, Installation, Software, Configuration,
    // CertificateList, Signature. Renaming any of these fields means updating propOrder to match.
    @XmlElement(name = "Name", namespace = "", required = true)
    protected String name;
    @XmlElement(name = "Installation", namespace = "", required = true)
    protected InstallationType installation;
    @XmlElement(name = "Software", namespace = "", required = true)
    protected SoftwareType software;
    @XmlElement(name = "Configuration", namespace = "", required = true)
    protected ConfigurationType configuration;
    // CertificateList is optional in the schema, so this field is null whenever the document
    // carries no certificate list.
    @XmlElement(name = "CertificateList", namespace = "")
    protected CertificateListType certificateList;
    // This is the only element here in the XML Signature namespace. The other elements set an
    // empty namespace so they stay unqualified.
    @XmlElement(name = "Signature", namespace = "http://www.w3.org/2000/09/xmldsig#")
    protected SignatureType signature;

    /**
     * Gets the value of the name property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getName()
    {
        return name;
    }

    /**
     * Sets the value of the name property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setName(String value)
    {
        this.name = value;
    }

    /**
     * Gets the value of the installation property.
     *
     * @return possible object is
     * {@link InstallationType }
     */
    public InstallationType getInstallation()
    {
        return installation;
    }

    /**
     * Sets the value of the installation property.
     *
     * @param value allowed object is
     *              {@link InstallationType }
     */
    public void setInstallation(InstallationType value)
    {
        this.installation = value;
    }

    /**
     * Gets the value of the software property.
     *
     * @return possible object is
     * {@link SoftwareType }
     */
    public SoftwareType getSoftware()
    {
        return software;
    }

    /**
     * Sets the value of the software property.
     *
     * @param value allowed object is
     *              {@link SoftwareType }
     */
    public void setSoftware(SoftwareType value)
    {
        this.software = value;
    }

    /**
     * Gets the value of the configuration property.
     *
     * @return possible object is
     * {@link ConfigurationType }
     */
    public ConfigurationType getConfiguration()
    {
        return configuration;
    }

    /**
     * Sets the value of the configuration property.
     *
     * @param value allowed object is
     *              {@link ConfigurationType }
     */
    public void setConfiguration(ConfigurationType value)
    {
        this.configuration = value;
    }

    /**
     * Gets the value of the certificateList property.
     *
     * @return possible object is
     * {@link CertificateListType }
     */
    public CertificateListType getCertificateList()
    {
        return certificateList;
    }

    /**
     * Sets the value of the certificateList property.
     *
     * @param value allowed object is
     *              {@link CertificateListType }
     */
    public void setCertificateList(CertificateListType value)
    {
        this.certificateList = value;
    }

    /**
     * Gets the value of the signature property.
     *
     * @return possible object is
     * {@link SignatureType }
     */
    public SignatureType getSignature()
    {
        // Returns null if the document has no Signature element, since nothing in this class
        // enforces its presence.
        return signature;
    }

    /**
     * Sets the value of the signature property.
     *
     * @param value allowed object is
     *              {@link SignatureType }
     */
    public void setSignature(SignatureType value)
    {
        this.signature = value;
    }

}
