package de.selsaren.lib.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Reflective double dispatch: calls the visitor's public {@code visit} method for the node's
 * class, or else for the nearest superclass or interface that it has one for.
 */
public final class Visitor {

	private Visitor() {
	}

	public static void visit(Object visitor, Object node) throws NoSuchMethodException, InvocationTargetException {
		for (Class<?> c = node.getClass(); c != null; c = c.getSuperclass()) {
			Method m = find(visitor.getClass(), c);
			for (int i = 0; m == null && i < c.getInterfaces().length; i++) {
				m = find(visitor.getClass(), c.getInterfaces()[i]);
			}
			if (m != null) {
				try {
					m.setAccessible(true);
					m.invoke(visitor, node);
					return;
				} catch (IllegalAccessException e) {
					throw new NoSuchMethodException("visit(" + c.getName() + ") not accessible: " + e);
				}
			}
		}
		throw new NoSuchMethodException(visitor.getClass().getName() + ".visit(" + node.getClass().getName() + ")");
	}

	private static Method find(Class<?> visitorClass, Class<?> nodeClass) {
		try {
			return visitorClass.getMethod("visit", nodeClass);
		} catch (NoSuchMethodException e) {
			return null;
		}
	}
}
