package de.selsaren.lib.xml;

import de.selsaren.lib.log.Log;
import de.selsaren.lib.log.QFLogger;
import de.selsaren.lib.util.ArgsParser;
import de.selsaren.lib.util.LogSetup;
import de.selsaren.lib.util.Reflector;

import java.util.HashMap;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import lombok.Generated;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class Transform {
	
	@Generated private static final QFLogger logger = new QFLogger("de.selsaren.lib.xml.Transform");

  public static void main(String[] args) {
		Log.setOutputLevel(2);
		
    LogSetup.instance().setupInitialLogging("transform");

    // Parse command line
    ArgsParser p = new ArgsParser(getOfficialParameters());
    LogSetup.instance().addOptions(p);
    try {
      p.parse(args);
    } catch (Exception e) {
      e.printStackTrace();
      System.exit(EXIT_COMMAND_LINE_ARGUMENTS);
    }

    LogSetup.instance().setupLogging("transform", p);
    try {
      Thread.sleep(100);
    } catch (InterruptedException ignored) {
    }

		if (logger.level >= 7) logger.lvlBuild(7, "main(String[])", 99).addDetail("args", args).log();
		
    
    System.exit(new Transform().run(p));
  }

  public static String[] getOfficialParameters() {
		if (logger.level >= 7) logger.lvlBuild(7, "getOfficialParameters()", 118).log();
		
    return new String[] { "+lang", "+in", "+out", "=checkEntities", "=checkIds", "m+param", "m+param1", "m+param2",
        "m+param3", "m+stylesheet", "+target", "+version" };
  }

  /**
   * value 1 for failed entity or id checks
   */
  public static final int EXIT_TRANSFORMATION_ERROR = 1;
  public static final int EXIT_OK = 0;
  /**
   * value =-1 for command line argument problems
   */
  public static final int EXIT_COMMAND_LINE_ARGUMENTS = -1;
  /**
   * value =-2 for transformation exceptions
   */
  public static final int EXIT_TRANSFORMATION_EXCEPTION = -2;

  private boolean idsUnique = true;

  
  
	private Transform() {
		if (logger.level >= 7) logger.lvlBuild(7, "Transform()", 69).log();
		
	}

	public int run(ArgsParser p) {
		if (logger.level >= 7) logger.lvlBuild(7, "run(ArgsParser)", 148).addDetail("ap", p).log();
		
    try {
      String lang = p.getString("lang", null);
      String target = p.getString("target", null);
      String version = p.getString("version", null);
      String[] params = p.getStrings("param", null);
      String[][] oldParams = { p.getStrings("param1", null), p.getStrings("param2", null), p.getStrings("param3", null) };
      String inFile = p.getString("in", null);
      String outFile = p.getString("out", null);
      String[] xsls = p.getStrings("stylesheet", null);
			
			if (xsls == null) {
				if (logger.level >= 1) logger.lvlBuild(1, "run(ArgsParser)", 165).add("No stylesheets").log();
				
        System.err.println("Missing XSLT stylesheet parameter -stylesheet");
        return EXIT_COMMAND_LINE_ARGUMENTS;
      }

      SAXTransformerFactory tf = (SAXTransformerFactory) TransformerFactory.newInstance();
      StreamSource[] xslt = new StreamSource[xsls.length];
      TransformerHandler[] txh = new TransformerHandler[xsls.length];
      String checkEntitiesString = p.getString("checkEntities", null);
      boolean checkEntities = checkEntitiesString != null;
      boolean failedCheckEntities = "fail".equalsIgnoreCase(checkEntitiesString);
			if (logger.level >= 9) logger.lvlBuild(9, "run(ArgsParser)", 177).add("checkEntitiesArg", checkEntitiesString).add("checkEntities", checkEntities).add("failOnFailedCheckEntities", failedCheckEntities).log();
			
      Object transformTracker = null;
      if (checkEntities) {
        try {
          transformTracker = Reflector.createInstance(Class.forName("de.selsaren.apps.qftest.xml.TransformTracker"));
          Reflector.call(transformTracker, "failOnEntityErrors");
        } catch (ClassNotFoundException | NoSuchMethodException ex) {
          System.err.println("ERROR: Could not initialize TransformTracker. connector.jar must be on classpath. (" + ex
              + ")");
          if (failedCheckEntities)
            System.exit(EXIT_TRANSFORMATION_ERROR);
        }
      }
      String checkIdsString = p.getString("checkIds", null);
      boolean checkIds = checkIdsString != null;
      boolean failedCheckIds = "fail".equalsIgnoreCase(checkIdsString);
			if (logger.level >= 9) logger.lvlBuild(9, "run(ArgsParser)", 195).add("checkIdsArg", checkIdsString).add("checkIds", checkIds).add("failOnFailedCheckIds", failedCheckIds).log();
			

      for (int i = 0; i < xsls.length; ++i) {
        xslt[i] = new StreamSource(xsls[i]);
        txh[i] = tf.newTransformerHandler(xslt[i]);

        if (checkIds && i == xsls.length - 1)
          txh[i] = new IDCheckingTransformerHandler(txh[i]);
        
        if (lang != null)
          txh[i].getTransformer().setParameter("lang", lang);
        if (target != null)
          txh[i].getTransformer().setParameter("target", target);
        if (version != null)
          txh[i].getTransformer().setParameter("version", version);
        if (params != null) {
          for (String str : params) {
            int eq = str.indexOf("=");
            if (eq <= 0) {
							if (logger.level >= 1) logger.lvlBuild(1, "run(ArgsParser)", 216).add("Bad argument to -param: ").add(str).log();
							
              System.err.println("Bad argument to -param: " + str);
              return EXIT_COMMAND_LINE_ARGUMENTS;
            }
            txh[i].getTransformer().setParameter(str.substring(0, eq), str.substring(eq + 1));
          }
        }
        if (i < 3 && oldParams[i] != null) {
          for (String str : oldParams[i]) {
            int eq = str.indexOf("=");
            if (eq <= 0) {
							if (logger.level >= 1) logger.lvlBuild(1, "run(ArgsParser)", 227).add("Bad argument to -param").add(i + 1).add(": ").add(str).log();
							
              System.err.println("Bad argument to -param" + (i + 1) + ": " + str);
              return EXIT_COMMAND_LINE_ARGUMENTS;
            }
            txh[i].getTransformer().setParameter(str.substring(0, eq), str.substring(eq + 1));
          }
        }

        txh[i].getTransformer().setErrorListener(new PrintWarningErrorListener());
      }

      StreamSource xml;
      if (inFile == null)
        xml = new StreamSource(System.in);
      else
        xml = new StreamSource(inFile);
      StreamResult res;
      if (outFile == null)
        res = new StreamResult(System.out);
      else
        res = new StreamResult(outFile);

      Result nextResult = res;
      for (int i = txh.length - 2; i >= 0; --i) {
        nextResult = new SAXResult(txh[i + 1]);
        txh[i].setResult(nextResult);
      }
      txh[txh.length - 1].setResult(res);

      if (txh[0] instanceof IDCheckingTransformerHandler)
        // the checker sees only what is fed into it, so the input goes through it
        tf.newTransformer().transform(xml, new SAXResult(txh[0]));
      else
        txh[0].getTransformer().transform(xml, nextResult);
      
      if (failedCheckEntities && transformTracker != null && (boolean) Reflector.safeGet(transformTracker, "errorsRaised")) {
        System.exit(EXIT_TRANSFORMATION_ERROR);
      }
      if (failedCheckIds && idsUnique == false) {
        System.exit(EXIT_TRANSFORMATION_ERROR);
      }
      return EXIT_OK;
    } catch (Throwable t) {
			if (logger.level >= 1) logger.lvlBuild(1, "run(ArgsParser)", 284).add("ex", t).log();
			
			while (t != null) {
        System.err.println("  -> " + t);
        t = getCause(t);
      }
      return EXIT_TRANSFORMATION_EXCEPTION;
    }
  }

	Throwable getCause(Throwable t) {
		if (logger.level >= 7) logger.lvlBuild(7, "getCause(Throwable)", 300).addDetail("t", t).log();
		
    // Nested exception via getException()
    Throwable tt = (Throwable) Reflector.safeCall(t, "getException");
    if (tt != null && tt != t)
      return tt;
    // Standard cause
    tt = t.getCause();
    if (tt != null && tt != t)
      return tt;
    // Field named "cause"
    tt = (Throwable) Reflector.safeGet(t, "cause", true);
    if (tt != null && tt != t)
      return tt;
    return null;
  }

  private static class PrintWarningErrorListener implements ErrorListener {
		private PrintWarningErrorListener() {
			if (logger.level >= 7) logger.lvlBuild(7, "PrintWarningErrorListener.PrintWarningErrorListener()", 314).log();
			
    }

    @Override
    public void warning(TransformerException exception) throws TransformerException {
			if (logger.level >= 7) logger.lvlBuild(7, "PrintWarningErrorListener.warning(TransformerException)", 317).addDetail("exception", exception).log();
			
      // standard error, as the result may go to standard output
      System.err.println(exception.getMessage());
    }

    @Override
    public void error(TransformerException exception) throws TransformerException {
			if (logger.level >= 7) logger.lvlBuild(7, "PrintWarningErrorListener.error(TransformerException)", 323).addDetail("exception", exception).log();
			
      throw exception;
    }

    @Override
    public void fatalError(TransformerException exception) throws TransformerException {
			if (logger.level >= 7) logger.lvlBuild(7, "PrintWarningErrorListener.fatalError(TransformerException)", 329).addDetail("exception", exception).log();
			
      throw exception;
    }

  }

  private class IDCheckingTransformerHandler implements TransformerHandler {
    final TransformerHandler delegate;
    final HashMap<String, String> usedIds = new HashMap<>();

		public IDCheckingTransformerHandler(TransformerHandler t) {
			if (logger.level >= 7) logger.lvlBuild(7, "IDCheckingTransformerHandler.IDCheckingTransformerHandler(TransformerHandler)", 335).addDetail("delegate", t).log();
			
      delegate = t;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
			if (logger.level >= 7) logger.lvlBuild(7, "IDCheckingTransformerHandler.startElement(String,String,String,Attributes)", 343).addDetail("uri", uri).addDetail("localName", localName).addDetail("qName", qName).addDetail("atts", atts).log();
			
      String id = atts.getValue("id");
      if (id != null && id.isEmpty() == false) {
        String seenAs = localName;
        String usedAs = usedIds.put(id, seenAs);
        if (usedAs != null) {
          System.err.println(String.format("ERROR: id=\"%s\" used multiple times. Seen in: %s element, now in %s element.", id, usedAs, seenAs));
          idsUnique = false;
        }
      }
      delegate.startElement(uri, localName, qName, atts);
    }

    // DELEGATED HANDLER //

    @Override
    public void setResult(Result result) throws IllegalArgumentException {
      delegate.setResult(result);
    }

    @Override
    public void setSystemId(String systemID) {
      delegate.setSystemId(systemID);
    }

    @Override
    public String getSystemId() {
      return delegate.getSystemId();
    }

    @Override
    public Transformer getTransformer() {
      return delegate.getTransformer();
    }

    @Override
    public void setDocumentLocator(Locator locator) {
      delegate.setDocumentLocator(locator);
    }

    @Override
    public void startDocument() throws SAXException {
      delegate.startDocument();
    }

    @Override
    public void endDocument() throws SAXException {
      delegate.endDocument();
    }

    @Override
    public void startPrefixMapping(String prefix, String uri) throws SAXException {
      delegate.startPrefixMapping(prefix, uri);
    }

    @Override
    public void endPrefixMapping(String prefix) throws SAXException {
      delegate.endPrefixMapping(prefix);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
      delegate.endElement(uri, localName, qName);
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
      delegate.characters(ch, start, length);
    }

    @Override
    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
      delegate.ignorableWhitespace(ch, start, length);
    }

    @Override
    public void processingInstruction(String target, String data) throws SAXException {
      delegate.processingInstruction(target, data);
    }

    @Override
    public void skippedEntity(String name) throws SAXException {
      delegate.skippedEntity(name);
    }

    @Override
    public void startDTD(String name, String publicId, String systemId) throws SAXException {
      delegate.startDTD(name, publicId, systemId);
    }

    @Override
    public void endDTD() throws SAXException {
      delegate.endDTD();
    }

    @Override
    public void startEntity(String name) throws SAXException {
      delegate.startEntity(name);
    }

    @Override
    public void endEntity(String name) throws SAXException {
      delegate.endEntity(name);
    }

    @Override
    public void startCDATA() throws SAXException {
      delegate.startCDATA();
    }

    @Override
    public void endCDATA() throws SAXException {
      delegate.endCDATA();
    }

    @Override
    public void comment(char[] ch, int start, int length) throws SAXException {
      delegate.comment(ch, start, length);
    }

    @Override
    public void notationDecl(String name, String publicId, String systemId) throws SAXException {
      delegate.notationDecl(name, publicId, systemId);
    }

    @Override
    public void unparsedEntityDecl(String name, String publicId, String systemId, String notationName)
        throws SAXException {
      delegate.unparsedEntityDecl(name, publicId, systemId, notationName);
    }
  }
}
