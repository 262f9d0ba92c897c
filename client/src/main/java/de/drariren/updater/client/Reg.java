package de.drariren.updater.client;

import de.drariren.updater.Logger;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class Reg
{

	private static final Map<String, String> ROOTS = Map.of("HKLM", "HKEY_LOCAL_MACHINE", "HKCU", "HKEY_CURRENT_USER", "HKCR",
			"HKEY_CLASSES_ROOT", "HKU", "HKEY_USERS", "HKCC", "HKEY_CURRENT_CONFIG");

	/**
	 * Queries the Windows registry with {@code reg query}.
	 *
	 * @param regPath the registry path to query.
	 * @param key     the value name to query, or {@code null} for all values of the path.
	 * @return a {@link List} of {@link Entry} items that are in the given regPath, empty if the query failed.
	 * @throws IOException          if an I/O error occurs.
	 * @throws InterruptedException if the current thread is {@linkplain Thread#interrupt() interrupted} by another thread while it is
	 *                              waiting, then the wait is ended and an {@link InterruptedException} is thrown.
	 */
	public static List<Entry> query(String regPath, String key) throws IOException, InterruptedException
	{
		// Quotes keep paths with spaces, such as the Internet Settings path, as one argument.
		String cmd = "reg query \"" + regPath + "\"";
		if (key != null)
		{
			cmd += " /v \"" + key + "\"";
		}

		Logger.debug("CMD: \"" + cmd + "\"");
		Process process = Runtime.getRuntime().exec(cmd);
		final char[] buf = new char[8192];
		StringBuilder output;
		int exitCode;
		// All output is read before waiting, so the child cannot stall on a full pipe.
		try (InputStreamReader reader = new InputStreamReader(process.getInputStream()))
		{
			output = new StringBuilder();
			for (int read = reader.read(buf); read != -1; read = reader.read(buf))
			{
				output.append(buf, 0, read);
			}
		}
		finally
		{
			exitCode = process.waitFor();
		}

		// Any non-zero exit gives an empty list rather than an exception.
		if (exitCode != 0)
		{
			return Collections.emptyList();
		}

		// reg prints the root key's full name, so "HKCU\X" is answered under "HKEY_CURRENT_USER\X"
		String root = regPath.split("\\\\", 2)[0];
		String path = ROOTS.getOrDefault(root, root) + regPath.substring(root.length());
		StringTokenizer tokenizer = new StringTokenizer(output.toString(), "\n", false);
		// skip all lines up to the one equal to the path
		while (tokenizer.hasMoreTokens())
		{
			final String token = tokenizer.nextToken().trim();
			if (token.equals(path))
			{
				break;
			}
		}
		// Lines after the path header are entries. If the header never appears, the tokenizer is
		// already exhausted and the list stays empty.
		List<Entry> entries = new ArrayList<>();
		while (tokenizer.hasMoreTokens())
		{
			final String token = tokenizer.nextToken().trim();
			if (token.isEmpty())
			{
				continue; // ignore empty lines
			}
			entries.add(new Entry(path, token));
		}
		return entries;
	}

	public static class Entry
	{
		public final String path;

		public final String key;

		public final DType type;

		public Object value;

		public Entry(String path, String key, DType type, Object value)
		{
			this.path = path;
			this.key = key;
			this.type = type;
			this.value = value;
		}

		/**
		 * A value line looks like "ProxyEnable    REG_DWORD    0x1", split on 4-space runs into
		 * key, type and data. A line without data leaves value null.
		 */
		public Entry(String p, String line)
		{
			path = p;
			if (!line.startsWith(path))
			{
				// replace 4 spaces with tab
				line = line.replaceAll("    ", "\t");
				String[] split = line.split("\t");
				key = split[0];
				type = DType.valueOf(split[1]);
				if (split.length == 3)
				{
					value = type.getJavaType(split[2]);
				}
			}
			else
			{
				// A line starting with the path is a subkey. For path "HKCU\X", line "HKCU\X\Sub"
				// gives key "Sub".
				key = line.substring(path.length() + 1);
				type = null;
				value = null;
			}
		}

		@Override
		public String toString()
		{
			return "Entry[key=" + key + ", type=" + type + ", value=" + value + "]";
		}
	}

	public enum DType
	{
		REG_SZ, REG_MULTI_SZ, REG_DWORD_BIG_ENDIAN, REG_DWORD, REG_QWORD, REG_BINARY, REG_DWORD_LITTLE_ENDIAN, REG_LINK, REG_FULL_RESOURCE_DESCRIPTOR, REG_EXPAND_SZ,
		REG_NONE, REG_RESOURCE_LIST, REG_RESOURCE_REQUIREMENTS_LIST;
		public Object getJavaType(String text)
		{
			if (this == REG_SZ)
			{
				return text;
			}
			if (this == REG_MULTI_SZ)
			{
				// drop the last 4 characters (trailing terminator)
				text = text.substring(0, text.length() - 4);
				// replace the literal "\0" separators with new lines
				text = text.replace("\\0", "\n").trim();
				return text;
			}
			// "0x1f" parses as hex to 31; text without the prefix parses as decimal.
			if (this == REG_DWORD || this == REG_QWORD)
			{
				String digits = text;
				if (digits.startsWith("0x"))
				{
					digits = digits.substring(2);
					return Long.valueOf(digits, 16);
				}
				else
				{
					return Long.valueOf(digits, 10);
				}
			}
			if (this == REG_BINARY)
			{
				// These are the bytes of the printed text, not decoded from hex.
				return text.getBytes();
			}
			return text;
		}
	}
}
