package de.drariren.updater;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ConfigurationType complex type.
 * <p>
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;complexType name="ConfigurationType"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="Artefacts" type="{urn:bos:update}ArtefactListType"/&gt;
 *       &lt;/sequence&gt;
 *       &lt;attribute name="version" use="required" type="{http://www.w3.org/2001/XMLSchema}string" /&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ConfigurationType", namespace = "urn:bos:update", propOrder = {"artefacts"})
public class ConfigurationType
{

    // required only affects the generated schema. Without schema validation, a missing Artefacts
    // element leaves this field null.
    @XmlElement(name = "Artefacts", namespace = "", required = true)
    protected ArtefactListType artefacts;
    // This is null when the document omits the attribute, despite required=true, unless the
    // unmarshaller validates against a schema.
    @XmlAttribute(name = "version", required = true)
    protected String version;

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

}
