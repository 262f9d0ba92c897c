import de.drariren.updater.ArtefactType;
import de.drariren.updater.DistributingProject;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;

/**
 * Publishes an update description: loads it with its artefacts from its folder, records each
 * artefact's length and writes the description signed into the output folder.
 * Arguments: description, output folder, PKCS12 key store, alias, password.
 */
public class Publish
{
	public static void main(String[] args) throws Exception
	{
		DistributingProject project = new DistributingProject();
		project.load(new File(args[0]));
		for (ArtefactType artefact : project.getSoftware().getArtefacts().getArtefact())
		{
			artefact.setLength(new File(artefact.getFile()).length());
		}
		for (ArtefactType artefact : project.getConfiguration().getArtefacts().getArtefact())
		{
			artefact.setLength(new File(artefact.getFile()).length());
		}
		char[] password = args[4].toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(args[2]))
		{
			keyStore.load(in, password);
		}
		project.deployTo(new File(args[1]), null, true, keyStore, args[3], password);
		System.out.println("Published " + project + " to " + args[1]);
	}
}
