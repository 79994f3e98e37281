package com.bt.platform.utils.utilities;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public final class FileUtils
{
	private FileUtils() {}

	/** Copies the stream into the file (replacing it) and closes the stream. */
	public static void copyStreamContent(InputStream in, File dest) throws IOException
	{
		try (InputStream input = in) {
			if (dest.getParentFile() != null) {
				dest.getParentFile().mkdirs();
			}
			Files.copy(input, dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}
}
