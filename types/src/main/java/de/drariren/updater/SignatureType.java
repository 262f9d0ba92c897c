package de.drariren.updater;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlMixed;
import javax.xml.bind.annotation.XmlType;

/**
 * The XML signature of a description (type SignatureType of the xmldsig namespace, which
 * package-info gives this package). Its content is kept as it was read, so a loaded signed
 * description marshals it back unchanged.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SignatureType")
public class SignatureType
{

    @XmlMixed
    @XmlAnyElement
    protected List<Object> content;

}
