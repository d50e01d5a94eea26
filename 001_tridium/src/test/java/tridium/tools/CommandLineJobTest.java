package tridium.tools;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Test;

import tridium.datax.DxConst;
import tridium.datax.DxObject;
import tridium.datax.DxSet;
import tridium.datax.DxSetRow;
import tridium.datax.io.DxIOUtil;
import tridium.datax.types.DxInteger;
import tridium.datax.types.DxString;
import tridium.foundation.dataspecies.DsDateTime;
import tridium.foundation.dataspecies.DsUrl;
import tridium.foundation.util.TextUtil;
import tridium.util.Delay;
import tridium.util.HexDumpTool;
import tridium.util.LocaleUtil;

/**
 * Small command-line utilities, each run through its main with its
 * output caught: HexDumpTool -f, DxSet r, DsUrl, DsDateTime, the TextUtil
 * self-test, LocaleUtil and Delay.  (The cx.pub.Test chart demo needs a
 * display and is left out.)
 */
public class CommandLineJobTest
{
  @Test
  public void utilitiesPrintWhatTheyAreGiven()
    throws Exception
  {
    File dir = Files.createTempDirectory("cli").toFile();
    File text = new File(dir, "hello.txt");
    Files.write(text.toPath(), "Hello, world!\nAB".getBytes("US-ASCII"));
    assertEquals("0000: 48 65 6c 6c 6f 2c 20 77 6f 72 6c 64 21 0a 41 42  Hello, world!.AB\n",
      run(HexDumpTool.class, "-f", text.getPath()));

    DxSet set = new DxSet(new int[] { DxConst.TC_STRING, DxConst.TC_INTEGER }, new String[] { "name", "count" },
      new DxSetRow(new DxObject[] { new DxString("fan"), new DxInteger(3) }));
    set.putAttribute("request", new DxString("ping"));
    File bin = new File(dir, "set.dx");
    try (OutputStream out = new FileOutputStream(bin)) { DxIOUtil.writeSet(out, set); }
    String dump = run(DxSet.class, "r", bin.getPath());
    assertTrue(dump, dump.contains("request=\"ping\""));
    assertTrue(dump, dump.contains("name") && dump.contains("count"));
    assertTrue(dump, dump.contains("fan") && dump.contains("3"));

    String url = run(DsUrl.class, "http://admin:pw@127.0.0.1:8080/db/x");
    assertTrue(url, url.contains("Host      : 127.0.0.1\n") && url.contains("Port      : 8080\n")
      && url.contains("User name : admin\n") && url.contains("File      : /db/x\n"));

    String now = run(DsDateTime.class);
    assertTrue(now, now.matches("\\d\\d?:\\d\\d \\d\\d?-[A-Z][a-z][a-z]-\\d{4} .*\n"));

    // the self-test: control characters get java escapes, others xml references
    String self = run(TextUtil.class);
    assertTrue(self, self.startsWith("s2: \"abc\\u0001&#xABCD;&#x1234;\"\n"));

    assertEquals("fr_FR\n", run(LocaleUtil.class, "fr"));
    assertEquals("de_DE\n", run(LocaleUtil.class, "de"));

    long t0 = System.currentTimeMillis();
    assertEquals("", run(Delay.class, "1"));
    assertTrue(System.currentTimeMillis() - t0 >= 1000);
  }

  /** Run the class's main with the arguments and return what it printed. */
  static String run(Class c, String... args)
    throws Exception
  {
    PrintStream old = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buf, true));
    try { c.getMethod("main", String[].class).invoke(null, (Object)args); }
    finally { System.setOut(old); }
    return buf.toString().replace("\r\n", "\n");
  }
}
