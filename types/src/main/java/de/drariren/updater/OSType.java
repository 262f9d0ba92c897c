package de.drariren.updater;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for OSType.
 * <p>
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;simpleType name="OSType"&gt;
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string"&gt;
 *     &lt;enumeration value="Windows"/&gt;
 *     &lt;enumeration value="Linux"/&gt;
 *     &lt;enumeration value="Mac"/&gt;
 *   &lt;/restriction&gt;
 * &lt;/simpleType&gt;
 * </pre>
 */
@XmlType(name = "OSType", namespace = "urn:bos:update")
@XmlEnum
public enum OSType
{

    @XmlEnumValue("Windows")
    WINDOWS("Windows"),
    @XmlEnumValue("Linux")
    LINUX("Linux"),
    @XmlEnumValue("Mac")
    MAC("Mac");

    private final String value;

    OSType(String v)
    {
        value = v;
    }

    public String value()
    {
        return value;
    }

    /**
     * The match is exact and case-sensitive. "Windows" resolves, while "windows", "WINDOWS" and
     * null throw IllegalArgumentException.
     */
    public static OSType fromValue(String v)
    {
        for (OSType c : OSType.values())
        {
            if (c.value.equals(v))
            {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
