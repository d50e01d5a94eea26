/*
 * Matches strings against a glob pattern in which '?' stands for one character and '*' for any
 * run, including none. The constructor splits the pattern into literal and wildcard segments,
 * followed by a null slot. passesFilter walks the segments in order, each one advancing the shared
 * cursors curSeg and curBuf, and passes only when every segment passes and the whole input is
 * used. Because the matching state lives in fields, one instance must not match on two threads at
 * once.
 */
package tridium.util;

public class StringFilter
{
   public boolean passesFilter(String sval)
   {
      curSeg= 0;
      curBuf= 0;
      buf= sval.toCharArray();
      
      while(segs[curSeg] != null)
      {
         if (!segs[curSeg].pass())
            return false;
      }
      // '?' does not check bounds, so running past the end is caught here; e.g. "?" on "" leaves
      // curBuf at 1, not 0.
      return curBuf == buf.length;
   }
   
   private boolean passRest()
   {
      while(segs[curSeg] != null)
      {
         if (!segs[curSeg].pass())
            return false;
      }
      return curBuf == buf.length;
   }
   
   public StringFilter(String filter)
   {
      char[] f= filter.toCharArray();
      // One slot more than the pattern length always leaves a null after the last segment, and
      // that null ends the matching loops.
      segs= new Segment[f.length+1];
      
      int x= 0;
      int start= 0;
      int len= 0;
      
      for(int i= 0; i<f.length; i++)
      {
         char c= f[i];
         if (c == '?' || c == '*')
         {
            if (len > 0)
            {
               char[] b= new char[len];
               System.arraycopy(f, start, b, 0, len);
               segs[x++]= new CharSetSegment(b);
            }
            start= i+1;
            len= 0;
          
            // A wildcard right after another replaces it, so "*?" keeps only the '?' and "**"
            // becomes a single '*'.
            if (x > 0 && (segs[x-1] instanceof WildCharSegment || segs[x-1] instanceof WildCharsSegment))
               x--;
            if (c == '?')
               segs[x++]= new WildCharSegment();
            else
               segs[x++]= new WildCharsSegment();
         }
         else
            len++;
      }
      if (len > 0)
      {
         char[] b= new char[len];
         System.arraycopy(f, start, b, 0, len);
         segs[x++]= new CharSetSegment(b);
      }
   }
   
   abstract class Segment
   {
      public abstract boolean pass();
   }
   
   class WildCharsSegment extends Segment
   {
      public boolean pass()
      {
         // When no literal follows, a '*' swallows the rest of the input. Otherwise it tries each
         // match of the next literal in turn until the rest of the filter passes.
         Segment nextSeg= segs[curSeg+1];
         if (!(nextSeg instanceof CharSetSegment))
         {
            curBuf= buf.length;
            curSeg++;
            return true;
         }
         char[] f= ((CharSetSegment)nextSeg).chars;
         
         // Example: "a*c" on "abcbc" first tries the c at index 2, which leaves input unused, then
         // restores curSeg and tries the c at index 4, which passes.
         for(int i= curBuf; i<=buf.length-f.length; i++)
         {
            boolean contains= true;
            for(int j= 0; j<f.length; j++)
            {
               if (buf[i+j] != f[j])
               {
                  contains= false;
                  break;
               }
            }
            if (contains)
            {
               int saveSeg= curSeg;
               curBuf= i + f.length;
               curSeg+= 2;
               if (passRest())
                  return true;
               curSeg= saveSeg;
            }
         }
         return false;
      }
      
      public String toString()
      {
         return "*";
      }
   }
   
   class WildCharSegment extends Segment
   {
      public boolean pass()
      {
         curSeg++;
         curBuf++;
         return true;
      }
      
      public String toString()
      {
         return "?";
      }
   }
   
   class CharSetSegment extends Segment
   {
      public boolean pass()
      {
         for(int i= 0; i<chars.length; i++)
         {
            if (curBuf >= buf.length)
               return false;
            char c= chars[i];
            if (c != buf[curBuf++])
               return false;
         }
         curSeg++;
         return true;
      }
      
      public String toString()
      {
         return new String(chars);
      }
      
      char[] chars;
      
      CharSetSegment(char[] chars)
      {
         this.chars= chars;
      }

   }
   
   private Segment[] segs;
   private char[] buf;
   private int curSeg;
   private int curBuf;
}
