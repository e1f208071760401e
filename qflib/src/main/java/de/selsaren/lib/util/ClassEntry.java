package de.selsaren.lib.util;

import java.io.File;
import java.util.zip.ZipFile;

/**
 * Where DynamicClassLoader found a class: its file, or the archive it came from (then
 * {@code file} is the archive's file), and the file's modification time when it was read.
 */
public class ClassEntry {

	public Class clazz;
	public File file;
	/** null for a class read from a directory */
	public ZipFile zip;
	public long timestamp;

	public ClassEntry(Class clazz, File file) {
		this.clazz = clazz;
		this.file = file;
		this.timestamp = file.lastModified();
	}

	public ClassEntry(Class clazz, ZipFile zip) {
		this(clazz, new File(zip.getName()));
		this.zip = zip;
	}
}
