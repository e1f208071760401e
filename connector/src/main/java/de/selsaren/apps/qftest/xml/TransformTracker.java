package de.selsaren.apps.qftest.xml;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * Watches an XSLT run for entity references that the XML parser could not resolve or expand.
 * Transform creates it by reflection for -checkEntities and never hands it to the transformer, so
 * {@link #failOnEntityErrors()} hooks into the parsing of the whole process: the JDK's XSLT
 * processor takes its parsers from the class named by the system property "org.xml.sax.driver",
 * here {@link Reader}. Each entity the parser skips is printed as an error and sets
 * {@link #errorsRaised}. JDK classes only.
 */
public class TransformTracker {

	private static volatile TransformTracker current;

	/** Set once an entity could not be resolved. */
	public boolean errorsRaised;

	public TransformTracker() {
	}

	/**
	 * Start tracking entity errors of the parsers created from now on.
	 */
	public void failOnEntityErrors() {
		current = this;
		System.setProperty("org.xml.sax.driver", Reader.class.getName());
	}

	void entityError(String name, Locator where) {
		errorsRaised = true;
		System.err.println("ERROR: Entity &" + name + "; could not be resolved"
				+ (where == null ? "" : " (" + where.getSystemId() + ", line " + where.getLineNumber() + ")"));
	}

	/**
	 * The JDK's own parser, with skipped entities reported to the current tracker.
	 */
	public static class Reader extends XMLFilterImpl {
		private Locator locator;

		public Reader() throws Exception {
			super(SAXParserFactory.newDefaultNSInstance().newSAXParser().getXMLReader());
		}

		@Override
		public void setDocumentLocator(Locator locator) {
			this.locator = locator;
			super.setDocumentLocator(locator);
		}

		@Override
		public void skippedEntity(String name) throws SAXException {
			if (current != null) {
				current.entityError(name, locator);
			}
			super.skippedEntity(name);
		}
	}
}
