/*
 * Command-line entry point that parses one XML file with the Xerces SAX parser, with validation
 * and external entity loading turned off. Every event goes to an XmlSaxHandler that writes
 * "<input>.dot". The constructor does the whole parse, so creating the object runs it.
 */
package gallalio;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileInputStream;

import org.apache.xerces.parsers.SAXParser;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class gallalio_2 {
    XMLReader xmlReader;

    public gallalio_2(String filename, boolean doDebug) throws Exception {
      File inputFile = new File(filename);
      // Checking first means no .dot file is created for a missing input.
      if (!inputFile.exists()) throw new FileNotFoundException("The input file " + filename + " does not exist!");
      xmlReader = new SAXParser();
      xmlReader.setFeature("http://xml.org/sax/features/validation", false);
      // do not resolve external entities
      xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
      xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      XmlSaxHandler handler = new XmlSaxHandler(filename + ".dot", doDebug);
      xmlReader.setContentHandler(handler);
      // The handler also receives parse errors, so a fatal error still writes the partial graph.
      xmlReader.setErrorHandler(handler);
      // Bytes, not characters, so the parser picks the charset from the BOM or XML declaration.
      xmlReader.parse(new InputSource(new FileInputStream(inputFile)));
    }

  public static void main(String args[]) throws Exception {
      if (args.length < 1) {
        System.err.println("Usage: java gallalio <filename.xml> [debug]");
        return;
      }
      // Debug output is on only when the second argument is "debug" in any letter case.
      if (args.length > 1 && args[1].equalsIgnoreCase("debug")) new gallalio_2(args[0], true);
      else new gallalio_2(args[0], false);
  }
}
