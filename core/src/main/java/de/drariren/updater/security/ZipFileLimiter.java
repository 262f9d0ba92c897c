/*
 * Enforces limits on archive extraction and throws SecurityException when the number of entries,
 * the total uncompressed bytes or the compression ratio goes over its maximum. The constructor
 * reads the archive's size on disk, which is the denominator of the ratio. Callers call addEntry
 * once per entry and report decompressed bytes through increaseSize, either directly or by
 * wrapping entry streams with getSafeInputStreamFor. The counters are shared by all wrapped
 * streams of one limiter and never reset, so each archive needs its own limiter.
 */
package de.drariren.updater.security;

import com.sun.istack.NotNull;
import com.sun.istack.Nullable;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;

public class ZipFileLimiter
{

	/**
	 * Default maximum number of allowed zip entries
	 */
	public static final int DEFAULT_MAX_ZIP_ENTRIES = 20_000;

	private final int maxZipEntries;

	private int zipEntries = 0;

	/**
	 * Default maximum size in bytes allowed before denying zip decompressing (defaults to 1GB)
	 */
	public static final long DEFAULT_MAX_ZIP_SIZE = 1_000_000_000;

	private final long maxZipSize;

	private long zipSize = 0;

	/**
	 * Default maximum compression ratio which still allows zip decompressing
	 */
	public static final double DEFAULT_MAX_COMPRESSION_RATIO = 10.0;

	private final double maxCompressionRatio;

	private final long totalCompressedSize;

	private final String name;


	@SuppressWarnings("ConstantConditions")
	public ZipFileLimiter(Path file, @Nullable Integer maxZipEntries, @Nullable Long maxZipSize, @Nullable Double maxCompressionRatio)
	{
		this.name = file.getFileName().toString();
		try
		{
			// If the file size is 0, any positive byte count later gives an Infinity ratio, and
			// increaseSize throws.
			this.totalCompressedSize = Files.size(file);
		}
		catch (IOException e)
		{
			throw new SecurityException(e);
		}
		// A null argument selects the matching default.
		this.maxZipEntries = Objects.requireNonNullElse(maxZipEntries, DEFAULT_MAX_ZIP_ENTRIES);
		this.maxZipSize = Objects.requireNonNullElse(maxZipSize, DEFAULT_MAX_ZIP_SIZE);
		this.maxCompressionRatio = Objects.requireNonNullElse(maxCompressionRatio, DEFAULT_MAX_COMPRESSION_RATIO);
	}


	public ZipFileLimiter(Path file)
	{
		this(file, null, null, null);
	}


	public void addEntry()
	{
		zipEntries++;
		// The counter is incremented before the check, so with the default of 20,000 entries the
		// 20,001st call throws.
		if (zipEntries > maxZipEntries)
		{
			throw new SecurityException(String.format("Too many entries in archive file %s. Maximum allowed is %d", name, maxZipEntries));
		}
	}


	public void increaseSize(long bytes)
	{
		zipSize += bytes;
		if (zipSize > maxZipSize)
		{
			throw new SecurityException(String.format("Too much uncompressed data in archive file %s. Maximum allowed is %d", name, maxZipSize));
		}
		// For example, a 50,000,000-byte archive with ratio 10 throws once more than 500,000,000
		// bytes have been reported.
		double compressionRatio = (double) zipSize / totalCompressedSize;
		if (compressionRatio > maxCompressionRatio)
		{
			throw new SecurityException(String.format("Compression ratio too big in archive file %s. Maximum allowed is %f", name, maxCompressionRatio));
		}
	}


	public SafeInputStream getSafeInputStreamFor(InputStream zipInputStream)
	{
		return new SafeInputStream(zipInputStream);
	}

	/**
	 * The class is not static, so every instance reports bytes to the counters of the limiter that
	 * created it.
	 */
	public class SafeInputStream extends InputStream
	{
		private final InputStream innerStream;

		private long currentBlock = 0;

		// single-byte reads are reported to the limiter in blocks of this size
		private static final long CHECK_INTERVAL = 8192;

		private SafeInputStream(InputStream innerStream)
		{
			this.innerStream = innerStream;
		}


		@Override
		public int read() throws IOException
		{
			int read = innerStream.read();
			// End of stream (-1) adds nothing. Up to 8191 single-byte reads go uncounted until a
			// block fills.
			if (read != -1)
			{
				currentBlock++;
			}
			if (currentBlock >= CHECK_INTERVAL)
			{
				increaseSize(currentBlock);
				currentBlock = 0;
			}
			return read;
		}


		@Override
		public int read(@NotNull byte[] b, int off, int len) throws IOException
		{
			int read = innerStream.read(b, off, len);
			// Results of 0 and -1 (end of stream) report nothing.
			if (read > 0)
			{
				increaseSize(read);
			}
			return read;
		}
	}
}
