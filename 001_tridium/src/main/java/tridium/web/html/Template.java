package tridium.web.html;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

////////////////////////////////////////////////////////////////
// Template
////////////////////////////////////////////////////////////////

/**
 * Used to map stub HTML into a real HTML
 *
 */
public class Template {

/**
 * Generate HTML in the writer specified at construction.  The
 * template is instantiated from the reader specified
 * at construction.  Any server tags (contained between < and > characters,
 * and ignoring case) are read and processed through the callback method.
 *
 * @exception IOException
 */
public void generate() throws IOException
{
  generate(null);
}

/**
 * Generate HTML in the writer specified at construction.  The
 * template is instantiated from the reader specified
 * at construction.  Any server tags (contained between < and > characters,
 * and ignoring case) are read and processed through the callback method.
 *
 * @exception IOException
 */
public void generate(Object userdata) throws IOException
{
  char[] str = new char[1024];
  int ch;
  int len = 0;
  boolean intag = false;
  // A read of 0 ends the loop as well as end of stream, so a NUL character stops generation.
  while((ch = in.read()) > 0)
  {
    if (!intag)
      if (ch != '<')
        { out.write(ch); continue; }
      else
        { intag = true; len = 0; str[len++] = (char)ch; continue; }
    
    // Tag text is buffered up to 1023 characters; a longer candidate is flushed unmatched and
    // treated as ordinary text.
    if (ch != '>' && len < (str.length - 1))
      { str[len++] = (char)ch; continue; }
    
    str[len++] = (char)ch;
    // Only an exact "<server>" with no attributes starts a server tag; any other tag is copied
    // through unchanged.
    if (new String(str, 0, len).equalsIgnoreCase("<server>"))
      processServerTag(userdata);
    else
      out.write(str, 0, len);
    intag = false;
  }
}

/**
 * Subroutine of generate().
 */
private final void processServerTag(Object userdata)
    throws IOException
{
  StringBuffer str = new StringBuffer();
  int ch;
  // Everything up to the next '<' goes to the callback; the closing tag is then skipped up to its
  // '>'.
  while((ch = in.read()) > 0)
  {
    if (ch == '<')
    {
      String data = str.toString();
      cb.insert(out, data, userdata);
      break;
    }
    else str.append((char)ch);
  }
  while ((ch = in.read()) > 0)
  {
     if (ch == '>') break;
  }
}

////////////////////////////////////////////////////////////////
// I18n
////////////////////////////////////////////////////////////////

public static Reader makeReader(InputStream in)
  throws IOException
{
  int ch1, ch2;

  if (!in.markSupported()) in = new BufferedInputStream(in);
  // A mark of 4 covers the at most three bytes read to detect a byte order mark.
  in.mark(4);

  ch1 = in.read();
  if (ch1 != 0xFF && ch1 != 0xFE && ch1 != 0xEF)
  {
    // Without a known byte order mark the stream is rewound and decoded with the platform default
    // charset.
    in.reset();
    return new InputStreamReader(in);
  }

  if (ch1 == 0xFF)
  {
    ch2 = in.read();
    if (ch2 != 0xFE)
    {
      in.reset();
      return new InputStreamReader(in);
    }

    // A matched byte order mark is consumed and not rewound, so the reader starts after it.
    return new InputStreamReader(in, "UnicodeLittleUnmarked");
  }

  if (ch1 == 0xFE)
  {
    ch2 = in.read();
    if (ch2 != 0xFF)
    {
      in.reset();
      return new InputStreamReader(in);
    }

    return new InputStreamReader(in, "UnicodeBigUnmarked");
  }

  if (ch1 == 0xEF)
  {
    ch2 = in.read();
    if (ch2 != 0xBB)
    {
      in.reset();
      return new InputStreamReader(in);
    }

    ch2 = in.read();
    if (ch2 != 0xBF)
    {
      in.reset();
      return new InputStreamReader(in);
    }

    return new InputStreamReader(in, "UTF8");
  }

  // this shouldn't be reached
  in.reset();
  return new InputStreamReader(in);
}

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

/**
 * Constructor building a template using in as 
 * the stub and out as the generated HTML.
 */
public Template(HtmlWriter out, BufferedReader in, TemplateCallback cb)
{
  this.out = out;
  this.in = in;
  this.cb = cb;
}

private HtmlWriter out;
private BufferedReader in;
private TemplateCallback cb;
}
