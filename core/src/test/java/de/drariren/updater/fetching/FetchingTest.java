/*
 * Tests the ways a signed update description is read: LocalProjectFetcher from a folder,
 * RemoteProjectFetcher and Project.load over HTTP, DistributingProjectFetcher, and Project.load
 * from a folder. Most cases start from the sample that Publisher signs into dir/server. They then
 * change it and check which reader refuses it with which exception, which artefacts survive the
 * platform filter, and how a listed certificate becomes trusted.
 */
package de.drariren.updater.fetching;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.drariren.updater.ArtefactType;
import de.drariren.updater.DistributingProject;
import de.drariren.updater.Project;
import de.drariren.updater.Utils;
import de.drariren.updater.security.JarVerifier;
import de.drariren.updater.security.XmlUtils;
import de.drariren.updater.testing.Publisher;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

class FetchingTest
{
	@TempDir
	Path dir;

	/**
	 * Signs sample version 1.0 into dir/server and returns the description's path.
	 */
	private Path published() throws Exception
	{
		return Publisher.publishSample(dir.resolve("server"), "1.0", false);
	}

	/**
	 * The file of each software artefact in description order; Collectors.toList keeps a null file
	 * as a null entry.
	 */
	private static List<String> files(Project project)
	{
		return project.getSoftware().getArtefacts().getArtefact().stream().map(ArtefactType::getFile).collect(Collectors.toList());
	}

	@Test
	void localFetcherFindsTheArtefactsInTheirFolderOnly() throws Exception
	{
		Path description = published();
		// Given the folder, each file is the artefact's path resolved in it.
		Project withFolder = new LocalProjectFetcher(description, description.getParent()).getProject();
		assertEquals(List.of(description.resolveSibling("app.jar").toString()), files(withFolder));

		// Without the folder the description still loads but the file is null, hence
		// singletonList, since List.of refuses null.
		Project withoutFolder = new LocalProjectFetcher(description).getProject();
		assertEquals("1.0", withoutFolder.getSoftware().getVersion());
		assertEquals(java.util.Collections.singletonList(null), files(withoutFolder));
	}

	@Test
	void remoteFetcherReadsFromAServerAndSavesTheDescription() throws Exception
	{
		Path description = published();
		// Port 0 lets the system pick a free port; each request is answered with the file of that
		// name next to the description.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = Files.readAllBytes(description.resolveSibling(exchange.getRequestURI().getPath().substring(1)));
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try
		{
			String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
			// Over HTTP the artefact files become URLs under the description's base.
			RemoteProjectFetcher fetcher = new RemoteProjectFetcher(new URI(base + "update.xml").toURL(), dir);
			assertEquals(List.of(base + "app.jar"), files(fetcher.getProject()));
			// The saved text equals the published description unchanged.
			fetcher.saveUpdateXmlTo(dir.resolve("saved.xml"));
			assertEquals(Files.readString(description), Files.readString(dir.resolve("saved.xml")));
			// A fresh fetcher saves the same text without getProject having been called first.
			new RemoteProjectFetcher(new URI(base + "update.xml").toURL(), dir).saveUpdateXmlTo(dir.resolve("first.xml"));
			assertEquals(Files.readString(description), Files.readString(dir.resolve("first.xml")));

			Project project = new Project();
			project.load(new URI(base + "update.xml"));
			assertEquals(List.of(base + "app.jar"), files(project));
		}
		finally
		{
			server.stop(0);
		}
	}

	@Test
	void distributingFetcherAndProjectLoadReadThePublishedDescription() throws Exception
	{
		Path description = published();
		// Given only the description, the distributing fetcher resolves the artefacts next to it.
		Project distributed = new DistributingProjectFetcher(description).getProject();
		assertEquals(List.of(description.resolveSibling("app.jar").toString()), files(distributed));

		Project project = new Project();
		project.load(description.getParent().toFile(), "update.xml");
		assertEquals("Sample", project.getName());
		assertEquals("1.0", project.getInstallation().getVersion());
	}

	@Test
	void aChangedByteAMissingSignatureOrAnotherKeyIsRefused() throws Exception
	{
		Path description = published();
		Path changed = dir.resolve("changed.xml");
		// One changed element breaks the signature: the fetcher throws SecurityException,
		// Project.load(URI) a GeneralSecurityException, while load(folder, name) throws nothing
		// and leaves the name null.
		Files.writeString(changed, Files.readString(description).replace("<Name>Sample</Name>", "<Name>Simple</Name>"));
		assertThrows(SecurityException.class, () -> new LocalProjectFetcher(changed).getProject());
		assertThrows(GeneralSecurityException.class, () -> new Project().load(changed.toUri()));
		Project reset = new Project();
		reset.load(dir.toFile(), "changed.xml");
		assertNull(reset.getName());

		DistributingProject unsigned = new DistributingProject();
		unsigned.load(description.toFile());
		unsigned.removeSignature();
		// Deployed with signing off, the description without a signature is refused as well.
		unsigned.deployTo(dir.resolve("unsigned").toFile(), null, false, null, null, null);
		assertThrows(SecurityException.class, () -> new LocalProjectFetcher(dir.resolve("unsigned/update.xml")).getProject());

		KeyStore other = Publisher.otherKeyStore(dir);
		// Signing with the other key store throws, as does an alias that store lacks, and neither
		// reader accepts other/update.xml.
		assertThrows(GeneralSecurityException.class,
				() -> unsigned.deployTo(dir.resolve("other").toFile(), null, true, other, Publisher.ALIAS, Publisher.PASSWORD));
		assertThrows(GeneralSecurityException.class,
				() -> unsigned.deployTo(dir.resolve("nokey").toFile(), null, true, other, "nokey", Publisher.PASSWORD));
		assertThrows(SecurityException.class, () -> new LocalProjectFetcher(dir.resolve("other/update.xml")).getProject());
		assertThrows(GeneralSecurityException.class, () -> new Project().load(dir.resolve("other/update.xml").toUri()));
	}

	@Test
	void artefactsForAnotherOsOrArchitectureAreDropped() throws Exception
	{
		Path server = dir.resolve("server");
		// Writes a jar at each local path that the description below names.
		for (String path : List.of("Linux/b64/native.jar", "Windows/native.jar", "b32/native.jar", "app.jar"))
		{
			Publisher.appJar(server.resolve(path), "1.0");
		}
		// Each native.jar entry is limited by os, arch or both; app.jar by neither.
		Path description = Publisher.publish(server, Publisher.description("<Installation version=\"1.0\"/>", "1.0", false,
				Publisher.artefact("native.jar", "1", "os=\"Linux\" arch=\"b64\"")
						+ Publisher.artefact("native.jar", "1", "os=\"Windows\"")
						+ Publisher.artefact("native.jar", "1", "arch=\"b32\"")
						+ Publisher.artefact("app.jar", "1", ""),
				Publisher.artefact("app.jar", "1", "")));

		// Of the four, the Linux b64 native.jar and app.jar are kept, the Windows and b32 ones
		// dropped. getLocalPath joins os, arch and name: Linux + / + b64 + / + native.jar.
		Project project = new LocalProjectFetcher(description, server).getProject();
		assertEquals(List.of(server.resolve("Linux/b64/native.jar").toString(), server.resolve("app.jar").toString()), files(project));
		Project loaded = new Project();
		loaded.load(server.toFile(), "update.xml");
		assertEquals(List.of("Linux/b64/native.jar", "app.jar"),
				loaded.getSoftware().getArtefacts().getArtefact().stream().map(Utils::getLocalPath).collect(Collectors.toList()));
	}

	@Test
	void aCertificateOfTheListBecomesTrusted() throws Exception
	{
		KeyStore other = Publisher.otherKeyStore(dir);
		Path otherJar = Publisher.jar(dir.resolve("server/other.jar"), other, Map.of("a.txt", "a"));
		// A jar signed by the other key store fails verification while its certificate is not
		// listed.
		assertThrows(SecurityException.class, () -> JarVerifier.verify(otherJar));

		Certificate certificate = other.getCertificate(Publisher.ALIAS);
		Path description = published();
		// The signature is cut out, (?s) letting the match span lines, and the other certificate
		// is listed as Base64 of its encoding after Configuration; deployTo then signs again with
		// the sample key.
		Files.writeString(description, Files.readString(description)
				.replaceFirst("(?s)<Signature.*</Signature>", "")
				.replace("</Configuration>", "</Configuration><CertificateList><Certificate>"
						+ Base64.getEncoder().encodeToString(certificate.getEncoded()) + "</Certificate></CertificateList>"));
		DistributingProject project = new DistributingProject();
		project.load(description.toFile());
		project.deployTo(description.getParent().toFile(), null, true, Publisher.sampleKeyStore(), Publisher.ALIAS, Publisher.PASSWORD);

		// Reading the description trusts its listed certificate, after which the same jar
		// verifies.
		new LocalProjectFetcher(description).getProject();
		JarVerifier.verify(otherJar);
	}

	@Test
	void projectLoadAcceptsTheOldSignatureFormatWhichTheFetchersRefuse() throws Exception
	{
		Path description = published();
		// The SHA-256 signature is replaced by one using RSA-SHA1 and a SHA-1 digest, otherwise
		// built as applyXMLSignature builds its own.
		Document doc = XmlUtils.getDBF().newDocumentBuilder().parse(description.toFile());
		Node signature = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0);
		signature.getParentNode().removeChild(signature);
		XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
		SignedInfo sha1 = factory.newSignedInfo(
				factory.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec)null),
				factory.newSignatureMethod(SignatureMethod.RSA_SHA1, null),
				List.of(factory.newReference("", factory.newDigestMethod(DigestMethod.SHA1, null),
						List.of(factory.newTransform(Transform.ENVELOPED, (TransformParameterSpec)null)), null, null)));
		// Signed with the sample key, so only the algorithms differ from the published signature.
		factory.newXMLSignature(sha1, null).sign(new DOMSignContext(Publisher.sampleKeyStore().getKey(Publisher.ALIAS, Publisher.PASSWORD),
				doc.getDocumentElement()));
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(description.toFile()));

		Project project = new Project();
		project.load(description.toUri());
		assertEquals("Sample", project.getName());
		assertThrows(SecurityException.class, () -> new LocalProjectFetcher(description).getProject());
	}
}
