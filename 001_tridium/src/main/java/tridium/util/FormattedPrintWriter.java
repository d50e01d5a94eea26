/*
 * Writes values through a PrintWriter after recasing, padding, justifying or clipping them to a
 * field width, and prints integers in a chosen radix. The per-call settings are changed through
 * chainable setters and apply to the next print only, because print(String) calls reset()
 * afterwards, which reloads them from the default fields. Every typed print overload converts its
 * value to a String and ends in print(String), so all formatting happens there. Writers built by
 * getNew() collect output in an internal CharArrayWriter that toString() returns and clear()
 * empties.
 */
package tridium.util;

import java.io.CharArrayWriter;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;

public class FormattedPrintWriter extends PrintWriter
{
   /**
    * Defaults copied into the per-call fields by init(); a width of -1 turns off all width
    * handling, since print checks width >= 0.
    */
   protected int                defaultWidth = -1;
   protected int                defaultPadChar = ' ';
   protected int                defaultJustify = LEFT;
   protected boolean            defaultUpperCase = false;
   protected boolean            defaultLowerCase = false;
   protected boolean            defaultClip = false;
   protected boolean            defaultPadNumbers = false;
   protected int                defaultRadix = 10;
   
   /**
    * Per-call settings, read by the print methods and overwritten from the defaults after each
    * print(String).
    */
   protected boolean            allUpperCase;
   protected boolean            allLowerCase;
   protected int                width;
   protected int                padChar;
   protected int                justify;
   protected boolean            clip;
   protected boolean            padNumbers;
   protected int                radix;

   /**
    * Only set by getNew(); writers made through the public constructors keep it null, so
    * toString() returns null and clear() does nothing.
    */
   protected CharArrayWriter    internalWriter;

   public static final int LEFT        = 0;
   public static final int RIGHT       = 1;
   public static final int CENTER      = 2;
   
   // Radix
   public static final int      BIN       = 2;
   public static final int      OCT       = 8;
   public static final int      DEC       = 10;
   public static final int      HEX       = 16;
   
   /**
    * Length of the pad buffer.
    **/
   protected static final int          PAD_BUFFER_LENGTH = 15;
   /**
    * Zero source for getNumberPadding, copied in chunks of at most its 15 characters.
    */
   protected static final String       NUMBER_PADDING = "000000000000000";

   /**
    * Holds PAD_BUFFER_LENGTH copies of padChar and is rebuilt by setPadding() only when the pad
    * character changes.
    */
   protected String padding;
   protected String numberPadding;

   /**
    * setPadChar rebuilds padding only on a change; at construction padChar is still 0 and the
    * default is a space, so the first init() always builds it.
    */
   protected void init()
   {
      width            = defaultWidth;
      setPadChar(defaultPadChar);
      allUpperCase     = defaultUpperCase;
      allLowerCase     = defaultLowerCase;
      justify          = defaultJustify;
      clip             = defaultClip;
      padNumbers       = defaultPadNumbers;
      radix            = defaultRadix;
   }

   /**
    * The same CharArrayWriter is both the PrintWriter target and the buffer that toString() reads
    * back.
    */
   public static FormattedPrintWriter getNew()
   {
      CharArrayWriter w = new CharArrayWriter(10);
      FormattedPrintWriter fw = new FormattedPrintWriter(w);
      fw.setInternalBuffer(w);
      return fw;
   }

   /**
    * Called automatically at the end of print(String), so callers need it only to drop settings
    * they set but never printed with.
    */
   public FormattedPrintWriter reset()
   {
      init();
      return this;
   }
   
   public FormattedPrintWriter clear()
   {
      if (internalWriter != null)
         internalWriter.reset();
      return this;
   }
   
   public String toString()
   {
      if (internalWriter != null)
         return internalWriter.toString();
      else
         return null;
   }
   
   
   private final void setInternalBuffer(CharArrayWriter w)
   {
      internalWriter = w;
   }

   /**
    * Accepts 0 to 2, matching LEFT, RIGHT and CENTER.
    */
   public FormattedPrintWriter setJustify(int justify)
   {
      if (justify >= 0 && justify <= 2)
         this.justify = justify;
      else
         throw new IllegalArgumentException("Justify mode must be LEFT, RIGHT, or CENTER.");
      return this;
   }
   
   /**
    * Zero is accepted; with clipping on, any longer string then prints as empty.
    */
   public FormattedPrintWriter setWidth(int width)
   {
      if (width < 0)
         throw new IllegalArgumentException("Field width must be positive.");

      this.width = width;
      return this;
   }
   
   public FormattedPrintWriter setPadChar(int padChar)
   {
      if (padChar != this.padChar)
      { 
         this.padChar = padChar;
         this.setPadding();
      }
      return this;
   }
   
   public FormattedPrintWriter setPadNumbers(boolean padNumbers)
   {
      this.padNumbers = padNumbers;
      return this;
   }
   
   public FormattedPrintWriter setLowerCase(boolean lc)
   {
      allLowerCase = lc;
      return this;
   }
   
   public FormattedPrintWriter setUpperCase(boolean uc)
   {
      allUpperCase = uc;
      return this;
   }
   
   public FormattedPrintWriter setClip(boolean clip)
   {
      this.clip = clip;
      return this;
   }

   /**
    * A radix of 1 passes this check, but Integer.toString and Long.toString fall back to base 10
    * for radixes outside 2 to 36.
    */
   public FormattedPrintWriter setRadix(int radix)
   {
      if (radix < 1)
         throw new IllegalArgumentException("Radix must be greater than zero.");
         
      this.radix = radix;
      return this;
   }
   
   public FormattedPrintWriter dec()
   {
      radix = 10;
      return this;
   }

   public FormattedPrintWriter hex()
   {
      radix = 16;
      return this;
   }
   
   public FormattedPrintWriter oct()
   {
      radix = 8;
      return this;
   }
   
   public FormattedPrintWriter bin()
   {
      radix = 2;
      return this;
   }
   
   /**
    * Default changes take effect only when init() next runs, which is after the next print(String)
    * or an explicit reset().
    */
   public FormattedPrintWriter setDefaultWidth(int width)
   {
      defaultWidth = width;
      return this;
   }
   
   public FormattedPrintWriter setDefaultPadChar(int padChar)
   {
      defaultPadChar = padChar;
      return this;
   }
   
   
   public FormattedPrintWriter setDefaultUpperCase(boolean uc)
   {
      defaultUpperCase = uc;
      return this;
   }
   
   public FormattedPrintWriter setDefaultLowerCase(boolean lc)
   {
      defaultLowerCase = lc;
      return this;
   }
   
   public FormattedPrintWriter setDefaultJustify(int justify)
   {
      if (justify >= 0 && justify <= 2)
      {
         defaultJustify = justify;
         return this;
      }
      else
         throw new IllegalArgumentException("Justify mode must be LEFT, RIGHT, or CENTER.");
   }

   public FormattedPrintWriter setDefaultClip(boolean clip)
   {
      defaultClip = clip;
      return this;
   }
   
   public FormattedPrintWriter setDefaultPadNumbers(boolean padNumbers)
   {
      defaultPadNumbers = padNumbers;
      return this;
   }

   public FormattedPrintWriter setDefaultRadix(int radix)
   {
      if (radix < 1)
         throw new IllegalArgumentException("Radix must be greater than zero.");
         
      defaultRadix = radix;
      return this;
   }

   ////////////////////////////////////////////////////////////////////
   // Internal
   ////////////////////////////////////////////////////////////////////

   protected String doJustifyLeft(String str, int width)
   {
      return str + getPadding(width - str.length());
   }


   protected String doJustifyRight(String str, int width)
   {
      return getPadding(width - str.length()) + str;
   }

   protected String doJustifyCenter(String str, int width)
   {
      // Any odd leftover goes on the right: "ab" at width 7 gets padLen 2, becomes "  ab", then
      // takes 3 more to reach "  ab   ".
      int padLen = (width - str.length()) / 2;
      str = getPadding(padLen) + str;
      str = str + getPadding(width - str.length());
      return str;
   }

   /**
    * Zeros go between the sign and the digits, and the sign counts toward the width: "-42" at
    * width 6 becomes "-" + "000" + "42".
    */
   protected String padNumber(String num, int width)
   {
      String sign = "";
      if (num.startsWith("-"))
      {
         sign = sign + "-";
         num = num.substring(1);
         --width;
      }
      
      return sign + getNumberPadding(width - num.length()) + num;
   }

   
   ////////////////////////////////////////////////////////////////////
   // Padding
   ////////////////////////////////////////////////////////////////////
   
   protected String getPadding(int padLength)
   {
      // Short pads are one substring; longer ones join chunks, so 20 gives 15 characters plus 5.
      if(padLength < PAD_BUFFER_LENGTH)
         return padding.substring(0, padLength);

      String pad = "";
      int num = padLength;
      while(num > 0)
      {
         int len = Math.min(PAD_BUFFER_LENGTH, num);
         pad = pad + padding.substring(0, len);
         num = num - len;
      }
      
      return pad;
   }

   protected String getNumberPadding(int padLength)
   {
      // Same chunking as getPadding, but always with '0' regardless of padChar.
      if(padLength < NUMBER_PADDING.length())
         return NUMBER_PADDING.substring(0, padLength);

      String pad = "";
      int num = padLength;
      while(num > 0)
      {
         int len = Math.min(NUMBER_PADDING.length(), num);
         pad = pad + NUMBER_PADDING.substring(0, len);
         num =  num - len;
      }
      
      return pad;
   }

   protected void setPadding()
   {
      StringBuffer buffer = new StringBuffer(PAD_BUFFER_LENGTH);
      for(int i=0; i<PAD_BUFFER_LENGTH; ++i)
         buffer.append((char)padChar);

      padding = buffer.toString();
   }
   
   
   ////////////////////////////////////////////////////////////////////
   // Print Overrides
   ////////////////////////////////////////////////////////////////////

   public void print(String str)
   {      
      // Upper case wins when both case flags are set; lower case applies only when it is set
      // alone.
      if(allLowerCase && (allUpperCase == false))
         str = str.toLowerCase();
      else if (allUpperCase)
         str = str.toUpperCase();

      if(width >= 0)
      {
         // A string longer than the width is cut only when clipping is on; otherwise it prints
         // whole and unpadded.
         if(str.length() > width)
            if (clip)
               str = str.substring(0, width);
            else
               ;
         else
            switch(justify)
            {
               case LEFT:
                  str = doJustifyLeft(str, width);
                  break;

               case RIGHT:
                  str = doJustifyRight(str, width);
                  break;

               case CENTER:
                  str = doJustifyCenter(str, width);
                  break;

               default:
                  throw new IllegalArgumentException("Invalid justify mode: " + justify);
            }
      }

      // Resetting after the write limits every per-call setting to this one value; println(String)
      // prints and resets before adding the line separator.
      super.print(str);
      reset();
   }

   public void println(String str)
   {
      this.print(str);
      super.println();
   }

   public void print(boolean value)
   {
      print((new Boolean(value)).toString());
   }

   public void println(boolean value)
   {
      print(value);
      super.println();
   }

   public void print(char value)
   {
      print((new Character(value)).toString());
   }

   public void println(char value)
   {
      print(value);
      super.println();
   }

   public void print(char[] value)
   {
      print(new String(value));
   }

   public void println(char[] value)
   {
      println(new String(value));
   }

   public void print(byte value)
   {
      // Masking prints the byte unsigned, so -1 becomes 255, and then goes through print(int), so
      // radix and number padding apply.
      print(value & 0xFF);
   }

   public void println(byte value)
   {
      print(value & 0xFF);
      println();
   }

   public void print(int value)
   {                
   	// With radix 16, width 6 and padNumbers, 255 becomes "ff" then "0000ff"; print(String) then
   	// finds it already at full width. Without padNumbers, print(String) pads with padChar per the
   	// justify mode instead.
   	String str = Integer.toString(value, radix);
   	
      //calculate padding
      if(width >= 0)
      {
         if(width > str.length() && padNumbers)
            str = padNumber(str, width);
         else
            ;//ignore
      }
   	
   	print(str);
   }

   public void println(int value)
   {
      print(value);
      println();
   }

   public void print(double value)
   {                
   	// Radix does not apply to doubles; padding works on the full Double.toString text, such as
   	// "1.5E10".
   	String str = Double.toString(value);
   	
      //calculate padding
   	if(width >= 0)
   	{
   		if(width > str.length() && padNumbers)
   			str = padNumber(str, width);
   		else
   		   ; //ignore
   	}

   	print(str);
   }

   public void println(double value)
   {
      print(value);
      println();
   }

   public void print(float value)
   {
   	// Same as print(double), using Float.toString, so radix is ignored here too.
   	String str = Float.toString(value);
   	
      //calculate padding
   	if(width >= 0)
   	{
   		if(width > str.length() && padNumbers)
   			str = padNumber(str, width);
   		else
   		   ; // ignore
   	}

   	print(str);
   }

   public void println(float value)
   {
      print(value);
      println();
   }

   public void print(long value)
   {                
   	// Long values honour the radix, like print(int).
   	String str = Long.toString(value, radix);
   	
      //calculate padding
   	if(width >= 0)
   	{
   		if(width > str.length() && padNumbers)
   			str = padNumber(str, width);
   		else
   		   ; //ignore
   	}

   	print(str);
   }

   public void println(long value)
   {
      print(value);
      println();
   }

   public void print(Number value)
   {
      // Only Integer, Float, Double and Long get radix and zero padding; any other Number, such as
      // Short, prints its toString() text through print(Object).
      if (value instanceof Integer)
         print(value.intValue());
      else
      if (value instanceof Float)
         print(value.floatValue());
      else
      if (value instanceof Double)
         print(value.doubleValue());
      else
      if (value instanceof Long)
         print(value.longValue());
      else
         print((Object)value);
   }

   public void println(Number value)
   {
      print(value);
      println();
   }

   public void print(Object value)
   {
      // Objects format like strings: case, width, justify and clip apply to the toString() text.
      print(value.toString());
   }

   public void println(Object value)
   {
      print(value);
      println();
   }

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

   public FormattedPrintWriter(OutputStream out)
   {
      // Each constructor loads the per-call settings from the defaults; internalWriter stays
      // unset, so toString() returns null.
      super(out);
      init();
   }
   
   public FormattedPrintWriter(OutputStream out, boolean autoflush)
   {
      super(out, autoflush);
      init();
   }
   
   public FormattedPrintWriter(Writer out)
   {
      super(out);
      init();
   }
   
   public FormattedPrintWriter(Writer out, boolean autoflush)
   {
      super(out, autoflush);
      init();
   }
}
