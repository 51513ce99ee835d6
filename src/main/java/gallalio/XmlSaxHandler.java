/*
 * Turns SAX parse events into a Graphviz dot digraph. Each element, attribute and non-blank text
 * run becomes a node with a unique name, and edges link each parent to its children. A stack of
 * element node names tracks the open element path: startElement pushes, endElement pops and links
 * the popped child to the new top, and characters links text to the current top. Nodes and edges
 * build up in two strings until writeGraph writes them out, at document end or on a fatal error,
 * and then tries to open the file with dotty.
 */
package gallalio;

import java.io.File;
import java.io.FileWriter;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class XmlSaxHandler extends DefaultHandler {
  /**
   * Node names of the elements still open, with the innermost on top.
   */
  private Stack source;
  private FileWriter of;
  private String ofname;
  /**
   * Appended to node names so repeated tags get distinct ids, e.g. <a><b/></a> gives a1 and b2.
   */
  private int serialNumber;
  private String edges;
  private String nodes;
  private boolean debug;

  public XmlSaxHandler(String output, boolean doDebug) throws Exception {
    ofname = output;
    // Opening the writer here creates or truncates the output file at once; only writeGraph closes
    // it.
    of = new FileWriter(new File(ofname));
    source = new Stack();
    serialNumber = 0;
    edges = "";
    nodes = "";
    debug = doDebug;
  }

  public void startDocument() {
    if (debug) System.err.println("Starting document...");
  }

  public void endDocument() {
    if (debug) System.err.println("Ending document...");
    
    writeGraph();
  }

  public void startElement(String uri, String name, String qName, Attributes atts) {
    serialNumber++;
    String parentName = name + serialNumber;
    source.push(parentName);
    // Double quotes become single quotes so ids and labels cannot end the dot quoted string early.
    nodes = nodes + "\"" + parentName.replace('"','\'') + "\" [label=\"" + name.replace('"','\'') + "\",color=lightblue,style=filled,font=6];\n";
    for (int i=0; i<atts.getLength(); i++){
      serialNumber++;
      String attName = atts.getQName(i) + serialNumber;
      String attValue = atts.getValue(i);
      serialNumber++;
      // Backslashes are doubled so dot does not read attribute text as escape sequences.
      nodes = nodes + "\"" + attName.replace('"','\'') + "\" [label=\"" + atts.getQName(i).replace('"','\'') + " (" + attValue.replace("\\", "\\\\").replace('"','\'') + ")\",color=yellow,style=filled,font=6];\n";
      edges = edges + "\"" + parentName.replace('"','\'') + "\" -> \"" + attName.replace('"','\'') + "\";\n";
    }
    
    if (debug) System.err.println("Starting Element " + name);
    
  }

  public void endElement(String uri, String name, String qName) {
    // Guards the pop against an empty stack.
    if (source.empty()) return;
    String child = (String)source.pop();
    // Closing the root element empties the stack, so the root gets no incoming edge.
    if (source.empty()) return;
    String parent = (String)source.peek();
    edges = edges + "\"" +  parent.replace('"','\'') + "\" -> \"" + child.replace('"','\'') + "\";\n";
    if (debug) System.err.println("Ending Element " + name);
  }

  public void characters(char[] ch, int start, int length) {
    // only save the characters that aren't whitespace
    if (new String(ch, start, length).trim().length() <=0 ) return;
    serialNumber++;
    // The node id is the trimmed text plus the counter, e.g. "hi" at counter 5 gives hi5.
    String chName = new String(ch, start, length).trim() + serialNumber;
    String chLabel = new String(ch, start, length).trim();
    nodes = nodes + "\"" + chName.replace('"','\'') + "\" [label=\"" + chLabel.replace("\\", "\\\\").replace('"','\'') + "\",color=pink,style=filled,font=6];\n";
    // Text outside any element still gets a node, but no edge.
    if (source.empty()) return;
    String parent = (String)source.peek();
    edges = edges + "\"" +  parent.replace('"','\'') + "\" -> \"" + chName.replace('"','\'') + "\";\n";
    if (debug) System.err.println("Receiving characters " + new String(ch, start, length));
  }


  public void error(SAXParseException exception) {
    System.err.println("ERROR: " + exception);
  }

  public void fatalError(SAXParseException exception) {
    System.err.println("FATAL ERROR: " + exception);
    // Writes whatever was collected before the process exits.
    writeGraph();
    System.exit(1);
  }

  public void warning(SAXParseException exception) {
    System.err.println("Warning: " + exception);
  }

  private void writeGraph() {
    try {
      of.write("digraph G {\n");
      of.write(nodes + "\n" + edges);
      of.write("}\n");
      of.close();
    } catch(Exception e) {
      System.err.println(e);
    }
    
    if (debug) System.err.println("Writing graph and attempting to run dotty...");
    try {
      // pass the file name as a single argument so paths with spaces stay intact
      Runtime.getRuntime().exec(new String[] { "dotty", ofname });
    } catch (Exception e) {
      // A failed dotty launch is only reported in debug mode, because the dot file has already
      // been written.
      if (debug) System.err.println("Error running dotty: " + e);  
    }
  }
      
 
}
