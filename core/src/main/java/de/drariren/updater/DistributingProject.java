/*
 * Loads an update description XML file into a JAXB-bound ProjectType and later writes it,
 * optionally signed, into a deployment folder. load reads the file through readUpdateXML and turns
 * each artefact's relative path into an absolute local path next to the description file. deployTo
 * needs descriptionFileName, set by load or setDescriptionFileName, and the project state that
 * load builds. It clears the local paths, marshals the project, then puts the paths back from a
 * map keyed by artefact ID. The lazy getters create missing sections so callers and loops never
 * meet a null list.
 */
package de.drariren.updater;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.BoundedRangeModel;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.stream.XMLStreamException;

import org.xml.sax.SAXException;

public class DistributingProject
{
	/**
	 * Built once from ObjectFactory and used only to create the marshaller in deployTo.
	 */
	private final JAXBContext context;
	private final ObjectFactory objectFactory = new ObjectFactory();
	private ProjectType project;
	/**
	 * Null until load gets through; deployTo uses it as the output file name inside the target
	 * folder.
	 */
	private String descriptionFileName;

	public DistributingProject()
		throws JAXBException
	{
		context = JAXBContext.newInstance(ObjectFactory.class);
		project = new ProjectType();
	}

	public void load(File descriptionFile)
		throws IOException,
		GeneralSecurityException,
		JAXBException,
		SAXException,
		XMLStreamException
	{
		// Cleared first so a load that throws leaves no file name from an earlier project.
		descriptionFileName = null;
		File absoluteFile = descriptionFile.getAbsoluteFile();
		project = readUpdateXML(absoluteFile);
		// readUpdateXML returns null only when the file cannot be opened for reading.
		if (project == null)
		{
			throw new IOException("no App update folder");
		}

		// Each path from Utils.getLocalPath is resolved against the description file's folder, so
		// the stored file is absolute.
		for (ArtefactType artefact : project.getSoftware().getArtefacts().getArtefact())
		{
			artefact.setFile(new File(descriptionFile.getParent(), Utils.getLocalPath(artefact)).getAbsolutePath());
		}

		for (ArtefactType artefact : project.getConfiguration().getArtefacts().getArtefact())
		{
			artefact.setFile(new File(descriptionFile.getParent(), Utils.getLocalPath(artefact)).getAbsolutePath());
			// The config flag marks configuration artefacts; deployTo sets it again after
			// restoring the paths.
			artefact.setConfig(Boolean.TRUE);
		}

		try
		{
			descriptionFileName = absoluteFile.getName();
		}
		catch (Exception e)
		{
			throw new IOException("app description file is not valid", e);
		}
	}

	/**
	 * Prepare project for distribution and write the description file to applicationUpdateFolder
	 * 
	 * @param progress
	 *            a {@link BoundedRangeModel} used to show the progress
	 * @param applicationUpdateFolder
	 *            the folder into which the description file is written
	 * @throws IOException
	 * @throws GeneralSecurityException
	 * @throws JAXBException
	 *             If marshalling the project failed
	 */
	public void deployTo(File applicationUpdateFolder,
						 BoundedRangeModel progress,
						 boolean signXML,
						 KeyStore ks,
						 String alias,
						 char[] password)
		throws IOException,
		GeneralSecurityException,
		JAXBException
	{
		applicationUpdateFolder.mkdirs();
		// Holds each artefact's local path while the file field is cleared for marshalling; if two
		// artefacts share an ID, the later path is restored to both.
		Map<String, String> filesByID = new LinkedHashMap<>();

		for (ArtefactType artefact : project.getSoftware().getArtefacts().getArtefact())
		{
			if (artefact.getVersion() == null)
			{
				// A missing version becomes the current time in milliseconds, so a later deploy
				// gives a larger value.
				artefact.setVersion(Long.toString(System.currentTimeMillis()));
			}
			if (artefact.getFile() == null)
			{
				// Artefacts without a local file keep their version but are not stored or counted
				// in progress.
				continue;
			}
			filesByID.put(Utils.getID(artefact), artefact.getFile());
			artefact.setFile(null);

			if (progress != null)
			{
				// Progress rises by one for each artefact with a file and once more after writing,
				// so a maximum of that count plus one ends full.
				progress.setRangeProperties(progress.getValue() + 1,
						progress.getExtent(),
						progress.getMinimum(),
						progress.getMaximum(),
						false);
			}
		}

		StringBuilder sb = new StringBuilder();
		for (ArtefactType artefact : project.getConfiguration().getArtefacts().getArtefact())
		{
			if (artefact.getVersion() == null)
			{
				artefact.setVersion(Long.toString(System.currentTimeMillis()));
			}
			// Configuration versions are joined in list order, including those of artefacts
			// without a file.
			sb.append(artefact.getVersion());
			if (artefact.getFile() == null)
			{
				continue;
			}
			filesByID.put(Utils.getID(artefact), artefact.getFile());
			artefact.setFile(null);

			if (progress != null)
			{
				progress.setRangeProperties(progress.getValue() + 1,
						progress.getExtent(),
						progress.getMinimum(),
						progress.getMaximum(),
						false);
			}
		}
		String oldConfigVersion = project.getConfiguration().getVersion();
		// Example: versions "12" and "34" join to "1234", whose hashCode is 1509442, so the
		// configuration version becomes "1509442" unless it already is.
		String newConfigVersion = Integer.toString(sb.toString().hashCode());
		if (oldConfigVersion == null || !oldConfigVersion.equals(newConfigVersion))
		{
			project.getConfiguration().setVersion(newConfigVersion);
		}

		// descriptionFileName must not be null here, since File(File, String) throws
		// NullPointerException on a null child.
		File updateFile = new File(applicationUpdateFolder, descriptionFileName);
		// local file paths were removed above so they are not written into the description file
		Marshaller marshaller = context.createMarshaller();
		marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
		marshaller.setProperty(Marshaller.JAXB_ENCODING, "utf-8");
		marshaller.marshal(objectFactory.createProject(project), updateFile);

		// Restores the local paths so the in-memory project matches its state after load;
		// artefacts skipped above get null back, as before.
		for (ArtefactType artefact : project.getSoftware().getArtefacts().getArtefact())
		{
			artefact.setFile(filesByID.get(Utils.getID(artefact)));
		}
		for (ArtefactType artefact : project.getConfiguration().getArtefacts().getArtefact())
		{
			artefact.setFile(filesByID.get(Utils.getID(artefact)));
			artefact.setConfig(Boolean.TRUE);
		}

		if (signXML)
		{
			try
			{
				// Failures while signing or verifying are logged and thrown; the written file stays
				// as it is.
				Utils.applyXMLSignature(updateFile, ks, alias, password);
				// Checks the written file right after signing it, with the same verification that
				// readUpdateXML uses.
				if (!Utils.verifyXMLSignature(updateFile))
				{
					throw new GeneralSecurityException("Signature of update.xml is invalid.");
				}
			}
			catch (Exception e)
			{
				Logger.error(e);
				throw new GeneralSecurityException(e);
			}
		}

		if (progress != null)
		{
			progress.setRangeProperties(progress.getValue() + 1,
					progress.getExtent(),
					progress.getMinimum(),
					progress.getMaximum(),
					false);
		}

	}

	@Override
	public String toString()
	{
		// A project named X gives "P[X]".
		StringBuilder sb = new StringBuilder("P");
		sb.append('[');
		sb.append(project.getName());
		sb.append(']');
		return sb.toString();
	}

	/**
	 * Read update.xml from a temporary copy of xmlFile.
	 * 
	 * @param xmlFile
	 *            the update description file
	 * @return an object representing update.xml, or null if xmlFile does not exist
	 * @throws IOException
	 * @throws GeneralSecurityException
	 *             If the file is signed but signature verification could not be performed
	 * @throws JAXBException
	 *             If the update.xml is corrupted
	 * @throws XMLStreamException
	 * @throws SAXException
	 */
	private ProjectType readUpdateXML(File xmlFile)
		throws IOException,
		GeneralSecurityException,
		JAXBException,
		SAXException,
		XMLStreamException
	{
		// Parses a temporary copy, marked for deletion when the JVM exits, not the description
		// file itself.
		File tempXMLFile = File.createTempFile("bosupdater", "backup");
		tempXMLFile.deleteOnExit();
		try
		{
			Utils.streamToFile(new FileInputStream(xmlFile), tempXMLFile, true);
		}
		catch (FileNotFoundException e)
		{
			// A file that cannot be opened gives null, which load turns into an IOException.
			return null;
		}
		ProjectType projectType = Utils.readUpdateXML(tempXMLFile);
		// The signature is checked only when one is present; an invalid result is logged and
		// loading continues, while an exception during the check becomes a
		// GeneralSecurityException.
		if (projectType.getSignature() != null)
		{
			try
			{
				if (!Utils.verifyXMLSignature(tempXMLFile))
				{
					Logger.error("Signature of update.xml is invalid.");
				}
			}
			catch (Exception e)
			{
				throw new GeneralSecurityException(e);
			}
		}
		return projectType;
	}

	/************************************************************
	 * getter and setter
	 ************************************************************/

	public SoftwareType getSoftware()
	{
		// A missing section is created with an empty artefact list, so the loops in load and
		// deployTo can iterate without null checks.
		if (project.getSoftware() == null)
		{
			project.setSoftware(new SoftwareType());
			project.getSoftware().setArtefacts(new ArtefactListType());
		}
		return project.getSoftware();
	}

	public InstallationType getInstallation()
	{
		if (project.getInstallation() == null)
		{
			project.setInstallation(new InstallationType());
		}
		return project.getInstallation();
	}

	public ConfigurationType getConfiguration()
	{
		if (project.getConfiguration() == null)
		{
			project.setConfiguration(new ConfigurationType());
			project.getConfiguration().setArtefacts(new ArtefactListType());
		}
		return project.getConfiguration();
	}

	public String getName()
	{
		return project.getName();
	}

	public void setName(String name)
	{
		project.setName(name);
	}

	public String getDescriptionFileName()
	{
		return descriptionFileName;
	}

	public void setDescriptionFileName(String fileName)
	{
		this.descriptionFileName = fileName;
	}

	public boolean isSigned()
	{
		// True while the project holds a signature element; removeSignature clears it.
		return project.getSignature() != null;
	}

	public void removeSignature()
	{
		project.setSignature(null);
	}

	public ProjectType getProjectType()
	{
		return project;
	}
}
