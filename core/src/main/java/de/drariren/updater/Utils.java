package de.drariren.updater;

import de.drariren.updater.fetching.ProjectFetcher;
import de.drariren.updater.security.CertStorage;
import de.drariren.updater.security.XmlUtils;
import de.drariren.updater.security.XmlVerifier;
import de.drariren.updater.utils.SystemEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBException;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLStreamException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Helpers of the update descriptions, their artefacts, signatures and lock files.
 */
public final class Utils
{

	/**
	 * The lock files this process holds, each by the channel that holds its lock.
	 */
	private static final Map<File, FileChannel> LOCKS = new HashMap<>();

	private Utils()
	{
	}

	/**
	 * The artefact's path relative to its description's folder, which is also its place under the
	 * download URL and under libs/: the name under a folder for the os and one for the arch where
	 * those are set, e.g. "Linux/b64/native.jar" or "app.jar".
	 */
	public static String getLocalPath(ArtefactType artefact)
	{
		StringBuilder path = new StringBuilder();
		if (artefact.getOs() != null)
		{
			path.append(artefact.getOs().value()).append('/');
		}
		if (artefact.getArch() != null)
		{
			path.append(artefact.getArch().value()).append('/');
		}
		return path.append(artefact.getName()).toString();
	}

	/**
	 * The artefact's identity: its name, os and arch together.
	 */
	public static String getID(ArtefactType artefact)
	{
		return artefact.getName() + artefact.getOs() + artefact.getArch();
	}

	public static void streamToFile(InputStream input, File file, boolean closeInput) throws IOException
	{
		try (OutputStream output = new FileOutputStream(file))
		{
			input.transferTo(output);
		}
		finally
		{
			if (closeInput)
			{
				input.close();
			}
		}
	}

	public static ProjectType readUpdateXML(File file) throws IOException, SAXException, JAXBException, XMLStreamException
	{
		return ProjectFetcher.parseUpdateXml(file.toPath());
	}

	public static boolean verifyXMLSignature(File file)
	{
		return XmlVerifier.verifyXMLSignature(file.toPath());
	}

	public static boolean verifyOldXMLSignature(File file)
	{
		return XmlVerifier.verifyOldXMLSignature(file.toPath());
	}

	public static void addCertificate(X509Certificate certificate)
	{
		CertStorage.getInstance().addTrustedCertificate(certificate);
	}

	public static OSType currentOS()
	{
		return SystemEnvironment.currentOSType();
	}

	public static ArchType currentArch()
	{
		return SystemEnvironment.currentArchType();
	}

	/**
	 * Signs the description in place with the key under alias: an enveloped RSA-SHA256 signature
	 * over the whole document, appended as the root's last child. A signature the file already
	 * holds is replaced.
	 */
	public static void applyXMLSignature(File file, KeyStore keyStore, String alias, char[] password)
		throws GeneralSecurityException,
		IOException,
		SAXException,
		ParserConfigurationException,
		MarshalException,
		XMLSignatureException,
		TransformerException
	{
		Document doc = XmlUtils.getDBF().newDocumentBuilder().parse(file);
		NodeList oldSignatures = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
		while (oldSignatures.getLength() > 0)
		{
			Node old = oldSignatures.item(0);
			old.getParentNode().removeChild(old);
		}

		XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
		Reference reference = fac.newReference("",
				fac.newDigestMethod(DigestMethod.SHA256, null),
				List.of(fac.newTransform(Transform.ENVELOPED, (TransformParameterSpec)null)),
				null,
				null);
		SignedInfo signedInfo = fac.newSignedInfo(
				fac.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec)null),
				fac.newSignatureMethod(SignatureMethod.RSA_SHA256, null),
				List.of(reference));
		PrivateKey key = (PrivateKey)keyStore.getKey(alias, password);
		fac.newXMLSignature(signedInfo, null).sign(new DOMSignContext(key, doc.getDocumentElement()));

		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(file));
	}

	/**
	 * Takes the operating system's lock on the lock file, creating it, when no process holds it,
	 * and keeps it for the life of this process.
	 */
	public static synchronized void lock(File lockFile) throws IOException
	{
		if (!LOCKS.containsKey(lockFile))
		{
			FileChannel channel = FileChannel.open(lockFile.toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
			if (channel.tryLock() == null)
			{
				channel.close();
			}
			else
			{
				LOCKS.put(lockFile, channel);
			}
		}
	}

	/**
	 * @return whether another process holds the lock; a file left behind by a process that died
	 *         does not count
	 */
	public static synchronized boolean isLocked(File lockFile)
	{
		if (LOCKS.containsKey(lockFile) || !lockFile.exists())
		{
			return false;
		}
		try (FileChannel channel = FileChannel.open(lockFile.toPath(), StandardOpenOption.READ))
		{
			return channel.tryLock(0, Long.MAX_VALUE, true) == null;
		}
		catch (IOException e)
		{
			return false;
		}
	}

	/**
	 * Releases the lock and deletes the lock file if this process holds it.
	 */
	public static synchronized void unlock(File lockFile)
	{
		FileChannel channel = LOCKS.remove(lockFile);
		if (channel != null)
		{
			lockFile.delete();
			try
			{
				channel.close();
			}
			catch (IOException e)
			{
				Logger.error(e);
			}
		}
	}

	public static boolean runningInConsole()
	{
		return System.console() != null;
	}

	/**
	 * @return the text with each character that a file name may not hold replaced by "_"
	 */
	public static String getValidFileName(String name)
	{
		return name.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1F]", "_");
	}
}
