/*
 * Decides for each name in a directory whether it passes. A name that is an existing directory
 * gets the fixed acceptDirectories answer. Any other name passes when it ends with one of the
 * extensions, compared without regard to case under the root locale when ignoreCase is set.
 * toString gives the description for display.
 */
package de.selsaren.lib.util;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Locale;

/**
 * Accepts file names with one of the given extensions (".jar"), and directories if asked to.
 */
public class ExtensionFileFilter implements FilenameFilter {

	private final String description;
	private final String[] extensions;
	private final boolean acceptDirectories;
	private final boolean ignoreCase;

	public ExtensionFileFilter(String description, String[] extensions, boolean acceptDirectories, boolean ignoreCase) {
		this.description = description;
		this.extensions = extensions;
		this.acceptDirectories = acceptDirectories;
		this.ignoreCase = ignoreCase;
	}

	@Override
	public boolean accept(File dir, String name) {
		// The check asks the file system, so a directory named "x.jar" is judged as a directory
		// and never by its extension.
		if (new File(dir, name).isDirectory()) {
			return acceptDirectories;
		}
		for (String ext : extensions) {
			if (ignoreCase ? name.toLowerCase(Locale.ROOT).endsWith(ext.toLowerCase(Locale.ROOT)) : name.endsWith(ext)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String toString() {
		return description;
	}
}
