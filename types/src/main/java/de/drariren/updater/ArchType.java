package de.drariren.updater;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ArchType.
 * <p>
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;simpleType name="ArchType"&gt;
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string"&gt;
 *     &lt;enumeration value="b32"/&gt;
 *     &lt;enumeration value="b64"/&gt;
 *     &lt;enumeration value="aarch64"/&gt;
 *   &lt;/restriction&gt;
 * &lt;/simpleType&gt;
 * </pre>
 */
@XmlType(name = "ArchType", namespace = "urn:bos:update")
@XmlEnum
public enum ArchType
{

    @XmlEnumValue("b32")
    B_32("b32"),
    @XmlEnumValue("b64")
    B_64("b64"),
    @XmlEnumValue("aarch64")
    AARCH_64("aarch64");

    private final String value;

    ArchType(String v)
    {
        value = v;
    }

    public String value()
    {
        return value;
    }

    /**
     * Maps an XML token back to its constant. The match is exact and case-sensitive, so "B32" is
     * rejected.
     */
    public static ArchType fromValue(String v)
    {
        for (ArchType c : ArchType.values())
        {
            if (c.value.equals(v))
            {
                return c;
            }
        }
        // A null argument also ends here, because no value equals null. The exception message is
        // then null.
        throw new IllegalArgumentException(v);
    }

}
