package de.drariren.updater.testing;

import de.drariren.updater.DistributingProject;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import jdk.security.jarsigner.JarSigner;

/**
 * Publishes descriptions and signed jars as a publisher does, for the tests.
 */
public final class Publisher
{
	public static final String ALIAS = "sample";

	public static final char[] PASSWORD = "sample".toCharArray();

	private Publisher()
	{
	}

	public static KeyStore sampleKeyStore() throws Exception
	{
		return load(Path.of("../stubs/sample-signing.p12"));
	}

	/**
	 * A key pair of another publisher, made with keytool in dir.
	 */
	public static KeyStore otherKeyStore(Path dir) throws Exception
	{
		Path file = dir.resolve("other.p12");
		Process keytool = new ProcessBuilder("keytool", "-genkeypair", "-alias", ALIAS, "-keyalg", "RSA",
				"-dname", "CN=Other Publisher", "-keystore", file.toString(), "-storetype", "PKCS12",
				"-storepass", "sample", "-keypass", "sample").inheritIO().start();
		if (keytool.waitFor() != 0)
		{
			throw new IllegalStateException("keytool failed");
		}
		return load(file);
	}

	private static KeyStore load(Path file) throws Exception
	{
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(file))
		{
			keyStore.load(in, PASSWORD);
		}
		return keyStore;
	}

	/**
	 * Writes a jar holding the given entries (their bytes as ISO-8859-1 text), signed with the key in
	 * keyStore (unsigned for null).
	 */
	public static Path jar(Path jar, KeyStore keyStore, Map<String, String> entries) throws Exception
	{
		Files.createDirectories(jar.getParent());
		Path unsigned = jar.resolveSibling(jar.getFileName() + ".unsigned");
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(unsigned), manifest))
		{
			for (Map.Entry<String, String> entry : entries.entrySet())
			{
				out.putNextEntry(new JarEntry(entry.getKey()));
				out.write(entry.getValue().getBytes(StandardCharsets.ISO_8859_1));
			}
		}
		if (keyStore == null)
		{
			Files.move(unsigned, jar, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			return jar;
		}
		JarSigner signer = new JarSigner.Builder((PrivateKey)keyStore.getKey(ALIAS, PASSWORD),
				CertificateFactory.getInstance("X.509").generateCertPath(List.of(keyStore.getCertificateChain(ALIAS)))).build();
		try (ZipFile in = new ZipFile(unsigned.toFile()); OutputStream out = Files.newOutputStream(jar))
		{
			signer.sign(in, out);
		}
		Files.delete(unsigned);
		return jar;
	}

	/**
	 * A signed jar whose sample.properties names its version, for SampleMain.
	 */
	public static Path appJar(Path jar, String version) throws Exception
	{
		return jar(jar, sampleKeyStore(), Map.of("sample.properties", "version=" + version + "\n"));
	}

	/**
	 * An update description of the sample application; each artefact is written by artefact().
	 */
	public static String description(String installation, String softwareVersion, boolean mandatory, String softwareArtefacts,
									 String configurationArtefacts)
	{
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<bos:Project xmlns:bos=\"urn:bos:update\">\n<Name>Sample</Name>\n"
				+ installation + "\n<Software version=\"" + softwareVersion + "\" mandatory=\"" + mandatory + "\">\n"
				+ "<Main-Class>" + SampleMain.class.getName() + "</Main-Class>\n<Artefacts>" + softwareArtefacts
				+ "</Artefacts>\n</Software>\n<Configuration version=\"0\">\n<Artefacts>" + configurationArtefacts
				+ "</Artefacts>\n</Configuration>\n</bos:Project>\n";
	}

	public static String artefact(String name, String version, String attributes)
	{
		return "<Artefact " + attributes + "><Version>" + version + "</Version><Name>" + name + "</Name></Artefact>";
	}

	/**
	 * Writes the description into folder, beside its artefacts, and deploys it there signed with
	 * the sample key, each artefact's length recorded.
	 */
	public static Path publish(Path folder, String description) throws Exception
	{
		Path file = folder.resolve("update.xml");
		Files.createDirectories(folder);
		Files.writeString(file, description);
		DistributingProject project = new DistributingProject();
		project.load(file.toFile());
		Stream.concat(project.getSoftware().getArtefacts().getArtefact().stream(),
				project.getConfiguration().getArtefacts().getArtefact().stream())
				.forEach(artefact -> artefact.setLength(new File(artefact.getFile()).length()));
		project.deployTo(folder.toFile(), null, true, sampleKeyStore(), ALIAS, PASSWORD);
		return file;
	}

	/**
	 * The sample application published into folder: app.jar of the given version and config.jar,
	 * which keeps its version and so is written once.
	 */
	public static Path publishSample(Path folder, String version, boolean mandatory) throws Exception
	{
		appJar(folder.resolve("app.jar"), version);
		if (!Files.exists(folder.resolve("config.jar")))
		{
			jar(folder.resolve("config.jar"), sampleKeyStore(), Map.of("config.properties", "greeting=hello\n"));
		}
		return publish(folder, description("<Installation version=\"1.0\"/>", version, mandatory,
				artefact("app.jar", version, ""), artefact("config.jar", "1", "")));
	}
}
