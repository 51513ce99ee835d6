/*
 * Tests a command-line converter that turns an XML file into a Graphviz DOT graph written beside
 * it as the input path plus ".dot". The tests call gallalio_2.main in-process, except where the
 * exit code, charset detection or PATH lookup matters. Those cases run it in a child JVM built
 * from the current java.home and class path. Each test gets a fresh TemporaryFolder, so outputs
 * never clash.
 */
package gallalio;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GallalioTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  private File xml(String text) throws Exception {
    // The name is fixed, so a second call within one test fails because newFile refuses an
    // existing file.
    File f = tmp.newFile("in.xml");
    Files.write(f.toPath(), text.getBytes("UTF-8"));
    return f;
  }

  private String read(String path) throws Exception {
    return new String(Files.readAllBytes(new File(path).toPath()), "UTF-8");
  }

  private String stderrOf(String... args) throws Exception {
    PrintStream old = System.err;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    System.setErr(new PrintStream(buf, true));
    try {
      gallalio_2.main(args);
    } finally {
      // Restored in finally so a throwing main cannot leave stderr captured for later tests.
      System.setErr(old);
    }
    return buf.toString();
  }

  // Runs the program in a child JVM, since a fatal parse error exits it.
  private Process child(String path, String... args) throws Exception {
    // Four fixed slots (java binary, -cp, class path, main class), then the program arguments.
    String[] cmd = new String[4 + args.length];
    cmd[0] = System.getProperty("java.home") + "/bin/java";
    cmd[1] = "-cp";
    cmd[2] = System.getProperty("java.class.path");
    cmd[3] = "gallalio.gallalio_2";
    System.arraycopy(args, 0, cmd, 4, args.length);
    // Merging stderr into stdout lets the fatal-error test read the parser message from
    // getInputStream.
    ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
    // Prepending the folder makes its stub dotty win the PATH lookup; null keeps the inherited
    // PATH.
    if (path != null) pb.environment().put("PATH", path + File.pathSeparator + System.getenv("PATH"));
    return pb.start();
  }

  @Test
  public void convertsElementsAttributesAndText() throws Exception {
    File in = xml("<a x='say \"hi\"'>\n  <b>text</b>\n</a>");
    gallalio_2.main(new String[] { in.getPath() });
    // One counter numbers elements, attributes and text alike, and 3 is skipped. An attribute's
    // double quotes become single quotes. A child's edges precede its parent's edge to it.
    assertEquals("digraph G {\n"
        + "\"a1\" [label=\"a\",color=lightblue,style=filled,font=6];\n"
        + "\"x2\" [label=\"x (say 'hi')\",color=yellow,style=filled,font=6];\n"
        + "\"b4\" [label=\"b\",color=lightblue,style=filled,font=6];\n"
        + "\"text5\" [label=\"text\",color=pink,style=filled,font=6];\n"
        + "\n\"a1\" -> \"x2\";\n\"b4\" -> \"text5\";\n\"a1\" -> \"b4\";\n}\n",
        read(in.getPath() + ".dot"));
    // A file in another charset than the platform's is read by its BOM.
    File utf16 = tmp.newFile("utf16.xml");
    Files.write(utf16.toPath(), "<a>hi</a>".getBytes("UTF-16"));
    assertEquals(0, child(null, utf16.getPath()).waitFor());
    assertTrue(read(utf16.getPath() + ".dot").contains("\"a1\" -> \"hi2\";"));
  }

  @Test
  public void debugTracesInAnyCaseAndNoArgumentPrintsUsage() throws Exception {
    File in = xml("<a>t</a>");
    // Mixed case checks that the debug flag is matched case-insensitively.
    String trace = stderrOf(in.getPath(), "DeBuG");
    assertTrue(trace, trace.contains("Starting Element a"));
    assertTrue(trace, trace.contains("Receiving characters t"));
    assertEquals("", stderrOf(in.getPath()));
    assertTrue(stderrOf().startsWith("Usage:"));
  }

  @Test
  public void missingInputThrowsAndLeavesNoDotFile() throws Exception {
    String missing = new File(tmp.getRoot(), "none.xml").getPath();
    assertThrows(FileNotFoundException.class, () -> gallalio_2.main(new String[] { missing }));
    assertFalse(new File(missing + ".dot").exists());
  }

  @Test
  public void malformedInputWritesPartialGraphAndExitsWithOne() throws Exception {
    File in = xml("<a><b>x</a>");
    Process p = child(null, in.getPath());
    // Output is drained before waitFor so a full pipe cannot stall the child.
    String out = new String(p.getInputStream().readAllBytes());
    assertEquals(1, p.waitFor());
    assertTrue(out, out.contains("FATAL ERROR"));
    String dot = read(in.getPath() + ".dot");
    // Despite the fatal error, the edges seen so far and the closing brace are written.
    assertTrue(dot, dot.contains("\"b2\" -> \"x3\";") && dot.endsWith("}\n"));
  }

  @Test
  public void dotFileIsHandedToDotty() throws Exception {
    File bin = tmp.newFolder("bin");
    File log = new File(tmp.getRoot(), "dotty.log");
    Path dotty = new File(bin, "dotty").toPath();
    // Writing to a temporary file and then moving it makes the log appear whole, so the poll below
    // never reads half a line.
    Files.write(dotty, ("#!/bin/sh\necho \"$1\" > " + log + ".tmp && mv " + log + ".tmp " + log + "\n").getBytes());
    dotty.toFile().setExecutable(true);
    File in = xml("<a/>");
    assertEquals(0, child(bin.getPath(), in.getPath()).waitFor());
    // Polls for up to 100 × 50 ms = 5 s, since dotty may still be running after the child exits.
    for (int i = 0; i < 100 && !log.exists(); i++) Thread.sleep(50);
    assertEquals(in.getPath() + ".dot\n", read(log.getPath()));
  }
}
