package de.drariren.updater;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ArtefactType complex type.
 * <p>
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;complexType name="ArtefactType"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="Version" type="{http://www.w3.org/2001/XMLSchema}string"/&gt;
 *         &lt;element name="Name" type="{http://www.w3.org/2001/XMLSchema}string"/&gt;
 *         &lt;element name="Length" type="{http://www.w3.org/2001/XMLSchema}long" minOccurs="0"/&gt;
 *         &lt;element name="File" type="{http://www.w3.org/2001/XMLSchema}anyURI" minOccurs="0"/&gt;
 *         &lt;element name="config" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/&gt;
 *       &lt;/sequence&gt;
 *       &lt;attribute name="inflate" type="{http://www.w3.org/2001/XMLSchema}boolean" /&gt;
 *       &lt;attribute name="native" type="{http://www.w3.org/2001/XMLSchema}boolean" /&gt;
 *       &lt;attribute name="os" type="{urn:bos:update}OSType" /&gt;
 *       &lt;attribute name="arch" type="{urn:bos:update}ArchType" /&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArtefactType", namespace = "urn:bos:update", propOrder = {"version", "name", "length", "file", "config"})
public class ArtefactType
{

    // The elements are declared with an empty namespace so they stay unqualified despite the
    // package's qualified element form. propOrder fixes their output order as Version, Name,
    // Length, File, config, and it must name these fields exactly.
    @XmlElement(name = "Version", namespace = "", required = true)
    protected String version;
    @XmlElement(name = "Name", namespace = "", required = true)
    protected String name;
    // This is a primitive, so an absent Length element reads as 0 and cannot be told apart from an
    // explicit zero. Marshalling always writes a Length element.
    @XmlElement(name = "Length", namespace = "")
    protected long length;
    // The value is kept as a String. The anyURI type only shapes the generated schema, so no URI
    // syntax check happens here.
    @XmlElement(name = "File", namespace = "")
    @XmlSchemaType(name = "anyURI")
    protected String file;
    // No name is given, so the element takes the field name and is the lower-case "config".
    @XmlElement(namespace = "")
    protected Boolean config;
    // This Boolean wrapper and the ones below are null when the attribute or element is absent,
    // and unboxing one of them then throws.
    @XmlAttribute(name = "inflate")
    protected Boolean inflate;
    // The leading underscore is there because native is a Java keyword. The XML attribute is still
    // named "native".
    @XmlAttribute(name = "native")
    protected Boolean _native;
    // This enum attribute is null when the document omits it, and so is arch below.
    @XmlAttribute(name = "os")
    protected OSType os;
    @XmlAttribute(name = "arch")
    protected ArchType arch;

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
     * Gets the value of the length property.
     */
    public long getLength()
    {
        return length;
    }

    /**
     * Sets the value of the length property.
     */
    public void setLength(long value)
    {
        this.length = value;
    }

    /**
     * Gets the value of the file property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getFile()
    {
        return file;
    }

    /**
     * Sets the value of the file property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setFile(String value)
    {
        this.file = value;
    }

    /**
     * Gets the value of the config property.
     *
     * @return possible object is
     * {@link Boolean }
     */
    public Boolean isConfig()
    {
        return config;
    }

    /**
     * Sets the value of the config property.
     *
     * @param value allowed object is
     *              {@link Boolean }
     */
    public void setConfig(Boolean value)
    {
        this.config = value;
    }

    /**
     * Gets the value of the inflate property.
     *
     * @return possible object is
     * {@link Boolean }
     */
    public Boolean isInflate()
    {
        return inflate;
    }

    /**
     * Sets the value of the inflate property.
     *
     * @param value allowed object is
     *              {@link Boolean }
     */
    public void setInflate(Boolean value)
    {
        this.inflate = value;
    }

    /**
     * Gets the value of the native property.
     *
     * @return possible object is
     * {@link Boolean }
     */
    public Boolean isNative()
    {
        return _native;
    }

    /**
     * Sets the value of the native property.
     *
     * @param value allowed object is
     *              {@link Boolean }
     */
    public void setNative(Boolean value)
    {
        this._native = value;
    }

    /**
     * Gets the value of the os property.
     *
     * @return possible object is
     * {@link OSType }
     */
    public OSType getOs()
    {
        return os;
    }

    /**
     * Sets the value of the os property.
     *
     * @param value allowed object is
     *              {@link OSType }
     */
    public void setOs(OSType value)
    {
        this.os = value;
    }

    /**
     * Gets the value of the arch property.
     *
     * @return possible object is
     * {@link ArchType }
     */
    public ArchType getArch()
    {
        return arch;
    }

    /**
     * Sets the value of the arch property.
     *
     * @param value allowed object is
     *              {@link ArchType }
     */
    public void setArch(ArchType value)
    {
        this.arch = value;
    }

}
