/*
 * Reads the update description on the client side and keeps it as a ProjectType. readUpdateXML
 * copies the stream to a temporary file, requires a signature that passes the current or the older
 * check, and registers any embedded certificates. It then removes artefacts meant for another OS
 * or architecture. load(URI) fetches the description from a server and points each artefact at a
 * URL beside it. load(File, String) reads a local copy and falls back to an empty project on
 * failure. The temporary file is static, so copyUpdateXMLTo copies whichever description was read
 * last, and it throws if none has been read.
 */
package de.drariren.updater;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLConnection;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.List;

import javax.xml.bind.JAXBException;
import javax.xml.bind.UnmarshalException;
import javax.xml.stream.XMLStreamException;

import org.xml.sax.SAXException;

public class Project
{
	/**
	 * Static, so every Project instance shares it and each read replaces it.
	 */
	private static File tempXMLFile;

	private ProjectType proj;

	private String descriptionFileName;


	/**
	 * Loads the Updater-xml from the input.
	 */
	private ProjectType readUpdateXML(InputStream xml)
		throws IOException,
		GeneralSecurityException,
		JAXBException,
		SAXException,
		XMLStreamException
	{
		tempXMLFile = File.createTempFile("bosupdater", "backup");
		tempXMLFile.deleteOnExit();
		try
		{
			Utils.streamToFile(xml, tempXMLFile, true);
		}
		catch (FileNotFoundException e)
		{
			// A FileNotFoundException passes unchanged; other copy failures are wrapped in
			// IOException, which both load methods catch.
			throw e;
		}
		catch (Exception e)
		{
			throw new IOException(e);
		}
		ProjectType projectType = Utils.readUpdateXML(tempXMLFile);
		if (projectType.getSignature() == null)
		{
			// An unsigned description is rejected outright.
			throw new GeneralSecurityException("update.xml is not signed.");
		}
		// The description is rejected only when both the current and the older signature check
		// fail.
		if (!Utils.verifyXMLSignature(tempXMLFile) && !Utils.verifyOldXMLSignature(tempXMLFile))
		{
			throw new GeneralSecurityException("Signature of update.xml is invalid.");
		}

		CertificateListType certificateList = projectType.getCertificateList();
		if (certificateList != null)
		{
			List<byte[]> certificate = certificateList.getCertificate();
			for (byte[] bytes : certificate)
			{
				// Each embedded certificate is parsed as X.509 and handed to Utils.addCertificate.
				X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X509")
						.generateCertificate(new ByteArrayInputStream(bytes));
				Utils.addCertificate(cert);
			}
		}
		SoftwareType softwareType = projectType.getSoftware();
		adjustFromOSAndArch(softwareType.getArtefacts());
		ConfigurationType configurationType = projectType.getConfiguration();
		adjustFromOSAndArch(configurationType.getArtefacts());
		return projectType;
	}

	private void adjustFromOSAndArch(ArtefactListType artefactsType)
	{
		List<ArtefactType> artefacts = artefactsType.getArtefact();
		// The iterator's remove deletes entries during the loop without a
		// ConcurrentModificationException.
		for (Iterator<ArtefactType> iterator = artefacts.iterator(); iterator.hasNext();)
		{
			ArtefactType artefactType = iterator.next();
			// A null OS or architecture keeps the artefact on any platform; a set value must match
			// the current one.
			if (artefactType.getOs() != null && artefactType.getOs() != Utils.currentOS())
			{
				iterator.remove();
				continue;
			}
			if (artefactType.getArch() != null && artefactType.getArch() != Utils.currentArch())
			{
				iterator.remove();
			}
		}
	}

	/**
	 * Load Project from given URI
	 *
	 * @param uri
	 * @throws IOException
	 * @throws SAXException
	 * @throws GeneralSecurityException
	 * @throws JAXBException
	 * @throws XMLStreamException
	 */
	public void load(URI uri)
		throws IOException,
		GeneralSecurityException,
		JAXBException,
		SAXException,
		XMLStreamException
	{
		IOException toBeThrown = null;
		try
		{
			URLConnection connection = uri.toURL().openConnection();
			// These headers ask HTTP caches for a fresh copy of the description.
			connection.setRequestProperty("pragma", "no-cache");
			connection.setRequestProperty("Cache-Control", "no-store");

			proj = readUpdateXML(connection.getInputStream());
		}
		catch (IOException e)
		{
			// continue with an empty project, the error is rethrown at the end
			toBeThrown = e;
			proj = new ProjectType();
		}
		// Only an IOException reaches this point; other failures leave proj and
		// descriptionFileName unchanged.
		String uriString = uri.toString();
		// For a URI ending in ".../app/update.xml", the name becomes "update.xml" and the base
		// keeps ".../app/" with its slash.
		descriptionFileName = uriString.substring(uriString.lastIndexOf('/') + 1);
		uriString = uriString.substring(0, uriString.lastIndexOf('/') + 1);

		// After a failed read the project is empty, so getSoftware and getConfiguration create
		// empty lists and both loops do nothing.
		for (ArtefactType artefactType : getSoftware().getArtefacts().getArtefact())
		{
			artefactType.setFile(uriString + Utils.getLocalPath(artefactType));
		}

		for (ArtefactType artefactType : getConfiguration().getArtefacts().getArtefact())
		{
			artefactType.setFile(uriString + Utils.getLocalPath(artefactType));
		}
		if (toBeThrown != null)
		{
			throw toBeThrown;
		}
	}

	public void load(File localAppFolder, String descFilename)
		throws IOException,
		GeneralSecurityException,
		JAXBException,
		SAXException,
		XMLStreamException
	{
		File descriptionFile = new File(localAppFolder, descFilename);
		descriptionFileName = descFilename;
		// read local description File
		try
		{
			// Going through a URL stream lets the local file use the same reading path as
			// load(URI).
			proj = readUpdateXML(descriptionFile.toURI().toURL().openStream());
		}
		catch (IOException | GeneralSecurityException | UnmarshalException e)
		{
			// Read and signature failures are logged, not thrown, and the empty project leads to
			// the whole application being downloaded again.
			Logger.info("Error reading update xml, cause: ", e);
			Logger.info("Resetting Project and download whole application again...");
			proj = new ProjectType();
		}
	}

	/************************************************************
	 * getter and setter
	 ************************************************************/
	public void setProjectType(ProjectType projectType)
	{
		proj = projectType;
	}

	public SoftwareType getSoftware()
	{
		if (proj.getSoftware() == null)
		{
			proj.setSoftware(new SoftwareType());
			proj.getSoftware().setArtefacts(new ArtefactListType());
		}
		return proj.getSoftware();
	}

	public boolean isSigned()
	{
		return proj.getSignature() != null;
	}

	public void removeSignature()
	{
		proj.setSignature(null);
	}

	public InstallationType getInstallation()
	{
		if (proj.getInstallation() == null)
		{
			proj.setInstallation(new InstallationType());
		}
		return proj.getInstallation();
	}

	public ConfigurationType getConfiguration()
	{
		if (proj.getConfiguration() == null)
		{
			proj.setConfiguration(new ConfigurationType());
			proj.getConfiguration().setArtefacts(new ArtefactListType());
		}
		return proj.getConfiguration();
	}

	public String getName()
	{
		return proj.getName();
	}

	public void setName(String name)
	{
		proj.setName(name);
	}

	public String getURI()
	{
		return descriptionFileName;
	}

	public void setDescriptionFileName(String fileName)
	{
		this.descriptionFileName = fileName;
	}

	public void copyUpdateXMLTo(File f)
		throws IOException
	{

		try (InputStream input = new FileInputStream(tempXMLFile);
				OutputStream output = new FileOutputStream(f))
		{
			byte[] buffer = new byte[8192];
			// Copies in 8 KB chunks until read returns -1 at the end of the file.
			for (int read = input.read(buffer); read != -1; read = input.read(buffer))
			{
				output.write(buffer, 0, read);
			}
		}
	}
}
