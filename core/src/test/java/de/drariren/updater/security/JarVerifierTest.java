/*
 * Tests that JarVerifier.verify accepts a jar signed with the sample key and throws
 * SecurityException for unsigned jars, for a zip without a manifest, for jars signed with another
 * key and for signed jars altered afterwards. Each jar is built with Publisher in a fresh
 * temporary folder. The manipulated helper copies a newly signed jar entry by entry, changing one
 * thing on the way. The last test calls ZipFileLimiter directly, once for each of its three
 * limits.
 */
package de.drariren.updater.security;

import static org.junit.jupiter.api.Assertions.assertThrows;

import de.drariren.updater.testing.Publisher;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Enumeration;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JarVerifierTest
{
	@TempDir
	Path dir;

	/**
	 * Writes a jar with two entries, one of them in a subfolder, signed with the sample key; name
	 * must differ between calls in one test because each call writes its own file.
	 */
	private Path signed(String name) throws Exception
	{
		return Publisher.jar(dir.resolve(name), Publisher.sampleKeyStore(), Map.of("a.txt", "a", "b/b.txt", "b"));
	}

	@Test
	void aJarSignedWithTheSampleKeyPasses() throws Exception
	{
		JarVerifier.verify(signed("signed.jar"));
	}

	@Test
	void anUnsignedJarOrOneSignedWithAnotherKeyIsRefused() throws Exception
	{
		// A null key store gives a jar with a manifest but no signature files.
		Path unsigned = Publisher.jar(dir.resolve("unsigned.jar"), null, Map.of("a.txt", "a"));
		assertThrows(SecurityException.class, () -> JarVerifier.verify(unsigned));
		Path withoutManifest = dir.resolve("without-manifest.jar");
		// A plain zip with one empty entry and no META-INF entries at all.
		try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(withoutManifest)))
		{
			out.putNextEntry(new ZipEntry("a.txt"));
		}
		assertThrows(SecurityException.class, () -> JarVerifier.verify(withoutManifest));
		// Publisher runs keytool for this key, so keytool must be on the path; the jar is properly
		// signed, but not with the sample key.
		Path other = Publisher.jar(dir.resolve("other.jar"), Publisher.otherKeyStore(dir), Map.of("a.txt", "a"));
		assertThrows(SecurityException.class, () -> JarVerifier.verify(other));
	}

	/**
	 * Copies the signed jar, changing, leaving out or adding one entry; an added entry may be listed
	 * in the manifest with its digest.
	 */
	private Path manipulated(String name, String changed, String dropped, String added, boolean listed) throws Exception
	{
		Path target = dir.resolve(name);
		// The source is signed afresh under "signed-" + name, so it never overwrites the target.
		try (ZipFile in = new ZipFile(signed("signed-" + name).toFile());
				ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(target)))
		{
			for (Enumeration<? extends ZipEntry> entries = in.entries(); entries.hasMoreElements();)
			{
				ZipEntry entry = entries.nextElement();
				// endsWith lets ".SF" drop the signature file whatever its base name, while the
				// signature block stays.
				if (dropped != null && entry.getName().endsWith(dropped))
				{
					continue;
				}
				out.putNextEntry(new ZipEntry(entry.getName()));
				try (InputStream content = in.getInputStream(entry))
				{
					// The changed entry is rewritten as "x", so its content no longer matches the
					// digest recorded at signing.
					out.write(entry.getName().equals(changed) ? "x".getBytes(StandardCharsets.UTF_8) : content.readAllBytes());
				}
				if (listed && entry.getName().equals("META-INF/MANIFEST.MF"))
				{
					// digest() with no input hashes zero bytes, which is the content of the empty
					// entry added after the loop.
					String digest = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest());
					out.write(("Name: " + added + "\r\nSHA-256-Digest: " + digest + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
				}
			}
			if (added != null)
			{
				out.putNextEntry(new ZipEntry(added));
			}
		}
		return target;
	}

	@Test
	void aManipulatedJarIsRefused() throws Exception
	{
		Path changed = manipulated("changed.jar", "a.txt", null, null, false);
		assertThrows(SecurityException.class, () -> JarVerifier.verify(changed));
		Path dropped = manipulated("dropped.jar", null, "b/b.txt", null, false);
		assertThrows(SecurityException.class, () -> JarVerifier.verify(dropped));
		Path added = manipulated("added.jar", null, null, "c.txt", false);
		assertThrows(SecurityException.class, () -> JarVerifier.verify(added));
		// The added entry is now listed with a correct digest, so the manifest itself differs from
		// the one that was signed.
		Path listed = manipulated("listed.jar", null, null, "c.txt", true);
		assertThrows(SecurityException.class, () -> JarVerifier.verify(listed));
		Path blockWithoutSignatureFile = manipulated("block.jar", null, ".SF", null, false);
		assertThrows(SecurityException.class, () -> JarVerifier.verify(blockWithoutSignatureFile));
	}

	@Test
	void theLimiterStopsTooManyEntriesAndTooMuchData() throws Exception
	{
		Path jar = signed("limited.jar");
		// With at most two entries, the third addEntry throws.
		ZipFileLimiter entries = new ZipFileLimiter(jar, 2, null, null);
		entries.addEntry();
		entries.addEntry();
		assertThrows(SecurityException.class, entries::addEntry);

		// A limit of 10 bytes on a 20-byte stream throws before everything is read.
		ZipFileLimiter size = new ZipFileLimiter(jar, null, 10L, null);
		InputStream data = size.getSafeInputStreamFor(new java.io.ByteArrayInputStream(new byte[20]));
		assertThrows(SecurityException.class, data::readAllBytes);

		// With ratio 0.5, reading as many bytes as the whole jar file holds is expected to throw.
		ZipFileLimiter ratio = new ZipFileLimiter(jar, null, null, 0.5);
		InputStream inflated = ratio.getSafeInputStreamFor(new java.io.ByteArrayInputStream(new byte[(int)Files.size(jar)]));
		assertThrows(SecurityException.class, inflated::readAllBytes);
	}
}
