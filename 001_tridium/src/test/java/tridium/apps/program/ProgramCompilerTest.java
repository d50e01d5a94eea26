package tridium.apps.program;

import static org.junit.Assert.*;

import java.io.EOFException;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;

import tridium.StationFixture;
import tridium.apps.ProgramNode;
import tridium.foundation.ClientSession;
import tridium.foundation.DsConst;
import tridium.foundation.ErrorCodes;
import tridium.foundation.Sys;
import tridium.foundation.dataspecies.DsUrl;
import tridium.foundation.prism.Prism;

/**
 * Program compiler: programs built and executed by a ProgramNode in a
 * booted station, debugged from a client session, and refused programs.
 */
public class ProgramCompilerTest
{
  static Prism prism;

  @BeforeClass
  public static void boot()
    throws Exception
  {
    prism = StationFixture.boot().prism();
  }

  /**
   * Paste a new ProgramNode under the station and build src on it.
   */
  static ProgramNode program(String src)
    throws Exception
  {
    ProgramNode p = (ProgramNode)StationFixture.paste(prism, 0, new ProgramNode(), "program");
    p.build(src);
    return p;
  }

  /** Set an input (index i, its default i+1) and execute once. */
  static void run(ProgramNode p, int i, float x)
  {
    if (p.property(i).getTypeCode() == DsConst.INTEGER)
    {
      p.setInt(i, (int)x, p.getHandle());
      p.setInt(i+1, (int)x, p.getHandle());
    }
    else
    {
      p.setFloat(i, x, p.getHandle());
      p.setFloat(i+1, x, p.getHandle());
    }
    p.execute();
  }

////////////////////////////////////////////////////////////////
// Execution
////////////////////////////////////////////////////////////////

  @Test
  public void loopsWithBreakAndContinue()
    throws Exception
  {
    ProgramNode p = program(
      "input int n = 5\n" +
      "output int sum\n" +
      "output int fact\n" +
      "int i\n" +
      "sum = 0\n" +
      "i = 0\n" +
      "while i < 100\n" +
      "  i = i + 1\n" +
      "  if remainder(i, 2) == 0\n" +
      "    continue\n" +
      "  endif\n" +
      "  if i > n\n" +
      "    break\n" +
      "  endif\n" +
      "  sum = sum + i\n" +
      "endwhile\n" +
      "fact = 1\n" +
      "for k = 1 to n\n" +
      "  if k == 3\n" +
      "    continue\n" +
      "  endif\n" +
      "  fact = fact * k\n" +
      "endfor\n");
    assertEquals("n", p.property(20).getName());
    assertEquals("nDefault", p.property(21).getName());
    assertEquals("fact", p.property(23).getName());

    run(p, 20, 5);
    assertEquals(9, p.getInt(22));       // 1+3+5
    assertEquals(40, p.getInt(23));      // 1*2*4*5
    run(p, 20, 7);
    assertEquals(16, p.getInt(22));
    assertEquals(1680, p.getInt(23));
  }

  @Test
  public void ifElseIfWithCastsAndStrings()
    throws Exception
  {
    ProgramNode p = program(
      "input float temp = 70.0\n" +
      "config float limit = 75.0\n" +
      "output String mode\n" +
      "output float err\n" +
      "output int whole\n" +
      "if temp > limit\n" +
      "  mode = \"cool\"\n" +
      "else if temp < limit - 10\n" +
      "  mode = \"heat\"\n" +
      "else\n" +
      "  mode = \"idle\"\n" +
      "endif\n" +
      "err = temp - limit\n" +
      "whole = toInt(err) / 2 + 7 / 2\n" +
      "mode = mode + \" \" + whole\n");

    run(p, 20, 80);
    assertEquals("cool 5", p.getString(23));
    assertEquals(5.0f, p.getFloat(24), 0);
    run(p, 20, 60);
    assertEquals("heat -4", p.getString(23));
    assertEquals(-4, p.getInt(25));
    run(p, 20, 70);
    assertEquals("idle 1", p.getString(23));
  }

////////////////////////////////////////////////////////////////
// Debugging
////////////////////////////////////////////////////////////////

  @Test
  public void programIsDebuggedOverTheRequestStream()
    throws Exception
  {
    ProgramNode p = program("output int out\nint i\ni = i + 1\nout = i\n");
    int h = p.getHandle();
    DsUrl url = new DsUrl("http://admin:admin@127.0.0.1:" + StationFixture.port() + "/");
    ClientSession cs = Sys.sm().createClientSession(0, url);
    cs.openRequestConnection(url);
    Prism client = cs.prism();

    // the debug info and a variable set from the client travel as plain values
    ProgramDebugInfo info = (ProgramDebugInfo)client.request(new ProgramDebugRequest(h, 1));
    assertEquals(3, info.getLineno());
    client.request(new ProgramDebugRequest(h, "i", new Integer(41)));
    info = (ProgramDebugInfo)client.request(new ProgramDebugRequest(h, 5));
    assertEquals(new Integer(42), info.getVar("i"));

    // a value of any other class is refused as the request is read, as an unreadable stream:
    // the connection is dropped, and with it the debug session
    try { client.request(new ProgramDebugRequest(h, "i", new Date())); fail(); }
    catch (EOFException e) {}
    for (int n=0; n<50 && p.isInDebugSession(); ++n) Thread.sleep(100);
    assertFalse(p.isInDebugSession());
  }

////////////////////////////////////////////////////////////////
// Refused programs
////////////////////////////////////////////////////////////////

  @Test
  public void syntaxErrorAndNonConstantStepAreRefused()
    throws Exception
  {
    try
    {
      program("int k\nk = 1\nk = (k + \n");
      fail();
    }
    catch(CompilerException e)
    {
      assertEquals(ErrorCodes.E_PROG_FRONTEND, e.getCode());
      assertEquals(3, e.getLineno());
    }
    try
    {
      program("int k\nint i\nk = 2\nfor i = 1 to 5 step k\nendfor\n");
      fail();
    }
    catch(CompilerException e)
    {
      assertEquals(ErrorCodes.E_PROG_NONCONST_STEP, e.getCode());
      assertEquals(4, e.getLineno());
    }
  }
}
