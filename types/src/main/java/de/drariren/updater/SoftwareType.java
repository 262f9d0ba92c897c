package de.drariren.updater;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for SoftwareType complex type.
 * <p>
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;complexType name="SoftwareType"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="Main-Class" type="{http://www.w3.org/2001/XMLSchema}string"/&gt;
 *         &lt;element name="Artefacts" type="{urn:bos:update}ArtefactListType"/&gt;
 *       &lt;/sequence&gt;
 *       &lt;attribute name="version" use="required" type="{http://www.w3.org/2001/XMLSchema}string" /&gt;
 *       &lt;attribute name="mandatory" use="required" type="{http://www.w3.org/2001/XMLSchema}boolean" /&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SoftwareType", namespace = "urn:bos:update", propOrder = {"mainClass", "artefacts"})
public class SoftwareType
{

    // The XML name contains a hyphen, which Java identifiers cannot hold, hence the explicit
    // mapping onto mainClass.
    @XmlElement(name = "Main-Class", namespace = "", required = true)
    protected String mainClass;
    // This is unqualified like the other elements. It holds the same list type that
    // ConfigurationType uses, but it is read from this element alone.
    @XmlElement(name = "Artefacts", namespace = "", required = true)
    protected ArtefactListType artefacts;
    // This is null if the attribute is missing, because required only shapes the generated schema.
    @XmlAttribute(name = "version", required = true)
    protected String version;
    // This is a primitive boolean, so an absent attribute leaves it false and cannot be told apart
    // from mandatory="false".
    @XmlAttribute(name = "mandatory", required = true)
    protected boolean mandatory;

    /**
     * Gets the value of the mainClass property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getMainClass()
    {
        return mainClass;
    }

    /**
     * Sets the value of the mainClass property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setMainClass(String value)
    {
        this.mainClass = value;
    }

    /**
     * Gets the value of the artefacts property.
     *
     * @return possible object is
     * {@link ArtefactListType }
     */
    public ArtefactListType getArtefacts()
    {
        return artefacts;
    }

    /**
     * Sets the value of the artefacts property.
     *
     * @param value allowed object is
     *              {@link ArtefactListType }
     */
    public void setArtefacts(ArtefactListType value)
    {
        this.artefacts = value;
    }

    /**
     * Gets the value of the version property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getVersion()
    {
        return version;
    }

    /**
     * Sets the value of the version property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setVersion(String value)
    {
        this.version = value;
    }

    /**
     * Gets the value of the mandatory property.
     */
    public boolean isMandatory()
    {
        return mandatory;
    }

    /**
     * Sets the value of the mandatory property.
     */
    public void setMandatory(boolean value)
    {
        this.mandatory = value;
    }

}
