package de.selsaren.lib.util;

import de.selsaren.lib.log.QFLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Makes wrapper objects by naming convention: the wrapper of an object of class
 * <code>a.b.Foo</code> is an instance of <code>&lt;package&gt;.Foo&lt;suffix&gt;</code> from one of
 * the registered packages. When no package holds such a class, the superclasses of Foo are tried
 * in turn, so that a subclass without a wrapper of its own gets the one of its parent.
 */
public class ClassWrapper {

	private static final QFLogger logger = new QFLogger("de.selsaren.lib.util.ClassWrapper");

	private final List<String> packages = new ArrayList<>();
	private final String suffix;
	private final boolean passWrapped;

	/**
	 * @param defaultPackage The first package searched.
	 * @param suffix Appended to the simple class name, e.g. "Edit".
	 * @param passWrapped If true, the wrapper is created through a public constructor taking the
	 *        wrapped object, else through its public no-argument constructor.
	 */
	public ClassWrapper(String defaultPackage, String suffix, boolean passWrapped) {
		packages.add(defaultPackage);
		this.suffix = suffix;
		this.passWrapped = passWrapped;
	}

	/**
	 * Adds a package to search. Packages added later are searched first, so that they can replace
	 * the wrappers of earlier ones.
	 */
	public synchronized void addPackage(String name) {
		if (!packages.contains(name)) {
			packages.add(0, name);
		}
	}

	/**
	 * @return The new wrapper of the object, or null if no wrapper class is found or it can't be
	 *         instantiated.
	 */
	public Object makeWrapper(Object wrapped) {
		for (Class<?> cls = wrapped.getClass(); cls != null; cls = cls.getSuperclass()) {
			for (String pkg : getPackages()) {
				Class<?> wrapper;
				try {
					wrapper = Class.forName(pkg + "." + cls.getSimpleName() + suffix, true, getLoader(wrapped));
				} catch (ClassNotFoundException | LinkageError ex) {
					continue;
				}
				try {
					return passWrapped ? wrapper.getConstructor(cls).newInstance(wrapped)
							: wrapper.getConstructor().newInstance();
				} catch (Exception ex) {
					if (logger.level >= 1) {
						logger.lvlBuild(1, "makeWrapper(Object)", 0).add("wrapper", wrapper).add("ex", ex).log();
					}
					return null;
				}
			}
		}
		return null;
	}

	private synchronized List<String> getPackages() {
		return new ArrayList<>(packages);
	}

	private static ClassLoader getLoader(Object wrapped) {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		return loader != null ? loader : wrapped.getClass().getClassLoader();
	}
}
