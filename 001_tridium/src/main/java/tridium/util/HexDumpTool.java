package tridium.util;

import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;

import tridium.foundation.net.TObjectOutputStream;
import tridium.nre.util.HexDump;

/**
A simple command-line tool to facilitate dumping
a file as a hex dump.  The file is given with
the -f parameter.
**/
public class HexDumpTool extends HexDump
{
    public static void main(String[] args) throws Exception
    {
        PrintWriter out = new PrintWriter(System.out);
        
        // /? is checked first, so it wins when both options are given. With neither option,
        // nothing is printed.
        if(HexDumpTool.checkArg("/?", args) == true)
        {
            HexDumpTool.dumpUsage(out);
            return;
        }
        else
        if(HexDumpTool.checkArg("-f", args) == true)
        {
            // The file name is the argument right after -f.
            HexDumpTool.dumpFile(out, HexDumpTool.getParam("-f", args));
        }
  }

////////////////////////////////////////////////////////////////
// HexDump Operations
////////////////////////////////////////////////////////////////

   /**
   Create a hex dump of the specified File.
   **/
   public static void dumpFile(PrintWriter out, String filename) throws IOException
   {
      File myFile = new File(filename);
      // The length is cast to int and the whole file goes into one array, so only files under 2
      // GiB fit.
      byte[] buf = new byte[(int)myFile.length()];

      // read in the entire file
      FileInputStream fin = new FileInputStream(myFile);
      fin.read(buf);
      fin.close();

      dump(out, buf);
   }

   /**
   Display a usage message for this program.
   **/
   public static void dumpUsage(PrintWriter out)
   {
      out.println("Usage: HexDump [/option]* [-param value]*");

      out.println("Options:");
      out.println("   /?   display this message");

      out.println();

      out.println("Parameters:");
      out.println("   -f <filename>");

      out.println();

      out.flush();
   }
   
    /**
this routine checks an array for an occurrence of the
specified String.
**/
    public static boolean checkArg(String arg, String[] args)
    {
       if(arg == null || args == null)
          return false;
          
        //now iterate through to find a match
        for(int i = 0; i < args.length; i++)
            if(args[i].equals(arg) == true)
                return true;
    
  		return false;
    }
    
    /**
getParam returns the parameter for the Command Argument
specified.
**/
    public static String getParam(String arg, String[] args)
    {
       // Only the first match counts, and the value is the next token. {"-f", "a.bin"} gives
       // "a.bin", while {"-f"} gives null.
       if(arg == null || args == null)
          return null;
          
        //now iterate through to find a match
        for(int i = 0; i < args.length; i++)
            if(args[i].equals(arg) == true)
            {
                //make sure there is room
                if(i + 1 < args.length)
                    return args[i + 1];
                else
                    return null;
            }
        
        return null;
    }

////////////////////////////////////////////////////////////////
// DataDump Operations
////////////////////////////////////////////////////////////////
  public static void dump(PrintWriter out, byte[] buf)
  {
     int bytes = buf.length;
     
     HexDump.dump(out, buf, bytes);
  }

  public static void dump(PrintWriter out, Externalizable data) throws IOException
  {
      // 1024 is only the starting capacity, and the stream grows as needed.
      ByteArrayOutputStream buf = new ByteArrayOutputStream(1024);
      TObjectOutputStream tout = new TObjectOutputStream(buf);
      data.writeExternal(tout);
      // Flush before reading buf so that bytes still held by the object stream are included.
      tout.flush();
      dump(out, buf.toByteArray());
  }
}
