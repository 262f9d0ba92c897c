package de.drariren.updater;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * Registry of this package's JAXB types; its root element is {@code Project} in
 * {@code urn:bos:update}.
 */
@XmlRegistry
public class ObjectFactory
{

    private static final QName PROJECT_QNAME = new QName("urn:bos:update", "Project");

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link ProjectType }{@code >}
     */
    @XmlElementDecl(namespace = "urn:bos:update", name = "Project")
    public JAXBElement<ProjectType> createProject(ProjectType value)
    {
        return new JAXBElement<>(PROJECT_QNAME, ProjectType.class, null, value);
    }

}
