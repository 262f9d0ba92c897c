package de.drariren.updater;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ArtefactListType complex type.
 * <p>
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;complexType name="ArtefactListType"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="Artefact" type="{urn:bos:update}ArtefactType" maxOccurs="unbounded"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArtefactListType", namespace = "urn:bos:update", propOrder = {"artefact"})
public class ArtefactListType
{

    // The empty namespace keeps Artefact unqualified. Without it, the package's qualified element
    // form would give the element a namespace.
    @XmlElement(name = "Artefact", namespace = "", required = true)
    protected List<ArtefactType> artefact;

    /**
     * Gets the value of the artefact property.
     * <p>
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the artefact property.
     * <p>
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getArtefact().add(newItem);
     * </pre>
     * <p>
     * <p>
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ArtefactType }
     */
    public List<ArtefactType> getArtefact()
    {
        // The list is created on first access, so this getter never returns null and callers can
        // add to it directly. An empty list marshals as no Artefact elements at all, even though
        // the element is required.
        if (artefact == null)
        {
            artefact = new ArrayList<>();
        }
        return this.artefact;
    }

}
