package tridium.util;

import java.io.UnsupportedEncodingException;

import tridium.foundation.util.TextUtil;

/**
Simple reversible character-shifting scrambler.

The public entry points share a single static buffer.

**/
public class Encrypt
{

////////////////////////////////////////////////////////////////
// Hex Methods
////////////////////////////////////////////////////////////////

   /**
   Encrypt the given String and put the result in a a String of Hex digits.
   **/
   public static String encryptHex(String value)
   {
      // process any XML-sensitive characters (like > and &)
      value = TextUtil.formatStringForXml(value);

      // encrypt the string and get a pure byte array
      byte[] encryptedBytes = null;
      try
      {
         // ISO-8859-1 maps each char 0..255 to one byte of the same value, and every char encrypt
         // returns is in 0..254, so bytes and chars match one to one.
         encryptedBytes = encrypt(value).getBytes("ISO8859_1");
      }
      catch (UnsupportedEncodingException e)
      {
         e.printStackTrace();
         encryptedBytes = encrypt(value).getBytes();
      }

      // decryptHex reads this text back with TextUtil.parseByteArray.
      return TextUtil.formatByteArray(encryptedBytes);
   }

   /**
   Decrypt the given Hex String.
   **/
   public static String decryptHex(String value)
   {
      // Steps run in the reverse order of encryptHex: hex to bytes, bytes to chars, decrypt, then
      // undo the XML formatting.
      byte[] encryptedBytes = TextUtil.parseByteArray(value);

      try
      {
         // Decoding as ISO-8859-1 gives each char the byte value that encryptHex wrote.
         return TextUtil.parseStringFromXml(decrypt(new String(encryptedBytes, "ISO8859_1")));
      }
      catch (Exception e)
      {
         e.printStackTrace();
         return TextUtil.parseStringFromXml(decrypt(new String(encryptedBytes)));
      }
   }


   // Default Shift Value if not specified by user
   private static final int DEFAULT_SHIFT = 183;

   // used when the string given to be processed
   // is null or has zero length
   private static final String NULL_TOKEN = "N23Kx@qvu";

   /**
    * Every encrypt and decrypt call clears and refills this buffer, and the result is copied out
    * with toString() before returning.
    */
   private static StringBuffer buffer = new StringBuffer(20);

////////////////////////////////////////////////////////////////
// Encrypt/Decrypt
////////////////////////////////////////////////////////////////

   /**
   Method to encrypt a string using the default
   shift value unique to the algorithm.
   **/
   public final static synchronized String encrypt(String src)
   {
      return encrypt(src, DEFAULT_SHIFT);
   }

   /**
   Method to encrypt a string using a unique
   shift value.

   The shift value is the number each character will be
   advanced when processed.
   **/
   public final static synchronized String encrypt(String src, int intShift)
   {
      // Parameters
   	String strNew = src;
   	// Null and empty input become NULL_TOKEN, so preset always has a first and last char. decrypt
   	// turns the token back into "", so encrypting NULL_TOKEN itself also decrypts to "".
   	int    shift  = intShift;

      // Check whether input String is valid
      if(strNew == null || strNew.length() == 0)
         strNew = NULL_TOKEN;

      // Clear the buffer and insert the new
      // source String
      buffer.setLength(0);
      buffer.append(strNew);

      // Call a function to pre-configure the string.
      preset(buffer);

      // Main Processing Loop
   	for(int i = 0; i < buffer.length(); i++)
      {
         // The result is always 0..254, so only source chars below 255 can come back unchanged.
         // The offset grows with i, so equal chars encrypt differently. With shift 183, 'z' (122)
         // at i=0 gives 305 % 255 = 50, and 'A' (65) at i=1 gives 65 + 184 = 249.
         char ch = (char)((buffer.charAt(i) + (shift + i)) % 255);
         buffer.setCharAt(i, ch);
   	}

      // Escape control characters, spaces and the letters a-g.
      fix(buffer);

      // Return the new String
   	return buffer.toString();
   }

   /**
   Method to decrypt a string using the default
   shift value unique to the algorithm.
   **/
   public final static synchronized String decrypt(String src)
   {
      return decrypt(src, DEFAULT_SHIFT);
   }

   /**
   Method to decrypt a string using a unique
   shift value.
   **/
   public final static String decrypt(String src, int intShift)
   {
      // Parameters
   	String strNew = src;
   	int    shift  = intShift;

      // Clear the buffer and insert the new
      // source String
      buffer.setLength(0);
      buffer.append(strNew);

      // reverse the character doubles.
      unfix(buffer);

      // Main decryption Loop.
   	for(int i = 0; i < buffer.length(); i++)
      {
         int ch = buffer.charAt(i) - (shift + i);
         // A negative difference is wrapped back into 0..254. For example, 50 at i=0 gives 50 -
         // 183 = -133, and 255 + (-133 % 255) = 122, which is 'z'.
         if(ch < 0)
            ch = 255 + (ch % 255);

         buffer.setCharAt(i, (char)ch);
   	}

      // Reset the string
      reset(buffer);

      // Store the decrypted string
      String results = buffer.toString();

      // Check to see what the decrypted string
      // maps to.
      if(results.equals(NULL_TOKEN))
         return "";
      else
   	   return results;
   }

////////////////////////////////////////////////////////////////
// Operations
////////////////////////////////////////////////////////////////

   /**
   The fix() method follows each of the letters a-g with an 'h'
   and then replaces null, bell, backspace, tab, line feed,
   carriage return and space with a doubled letter a-g.
   **/
   private final static void fix(StringBuffer buffer)
   {
      // Mark every letter a-g with a following 'h'.
      for(int i = 0; i < buffer.length(); i++)
      {
         switch(buffer.charAt(i))
         {
            case 'a':
            case 'b':
            case 'c':
            case 'd':
            case 'e':
            case 'f':
            case 'g':
                  // Every real letter a-g gets an 'h' after it, so a doubled letter such as "aa"
                  // can only come from an escape made in the next pass.
                  buffer.insert(i + 1, 'h');
                  i++;
         }
      }

      // Replace the control characters and spaces
      // with a doubled letter.
      for(int i = 0; i < buffer.length(); i++)
      {
         // This runs after the marking pass, so the escape letters get no 'h'. Each escape adds
         // one char; a tab becomes "dd".
         switch(buffer.charAt(i))
         {
            case 0: // null
               buffer.setCharAt(i, 'a');
               buffer.insert(i + 1, 'a');
               i++;
               break;

            case 7: // bell
               buffer.setCharAt(i, 'b');
               buffer.insert(i + 1, 'b');
               i++;
               break;

            case 8: // backspace
               buffer.setCharAt(i, 'c');
               buffer.insert(i + 1, 'c');
               i++;
               break;

            case 9: // tab
               buffer.setCharAt(i, 'd');
               buffer.insert(i + 1, 'd');
               i++;
               break;

            case 10: // line feed
               buffer.setCharAt(i, 'e');
               buffer.insert(i + 1, 'e');
               i++;
               break;

            case 13: // carriage return
               buffer.setCharAt(i, 'f');
               buffer.insert(i + 1, 'f');
               i++;
               break;

            case 32: // spacebar
               buffer.setCharAt(i, 'g');
               buffer.insert(i + 1, 'g');
               i++;
         }
      }
   }

   /**
   Reverses the escaping done by fix().
   **/
   private final static void unfix(StringBuffer buffer)
   {
      // Turn the doubled letters back into control characters and spaces.
      for(int i = 0; i < buffer.length() - 1; i++)
      {
         // Pairs are restored before the 'h' markers are removed. Done the other way round, two
         // real a's ("ahah") would shrink to "aa" and come back as a null. The loop stops one
         // short of the end because it reads i + 1.
         switch(buffer.charAt(i))
         {
            case 'a':
                  if(buffer.charAt(i + 1) == 'a')
                  {
                     buffer.setCharAt(i, (char)0);
                     delete(buffer, i + 1);
                  }
                  break;

            case 'b':
                  if(buffer.charAt(i + 1) == 'b')
                  {
                     buffer.setCharAt(i, (char)7);
                     delete(buffer, i + 1);
                  }
                  break;

            case 'c':
                  if(buffer.charAt(i + 1) == 'c')
                  {
                     buffer.setCharAt(i, (char)8);
                     delete(buffer, i + 1);
                  }
                  break;

            case 'd':
                  if(buffer.charAt(i + 1) == 'd')
                  {
                     buffer.setCharAt(i, (char)9);
                     delete(buffer, i + 1);
                  }
                  break;

            case 'e':
                  if(buffer.charAt(i + 1) == 'e')
                  {
                     buffer.setCharAt(i, (char)10);
                     delete(buffer, i + 1);
                  }
                  break;

            case 'f':
                  if(buffer.charAt(i + 1) == 'f')
                  {
                     buffer.setCharAt(i, (char)13);
                     delete(buffer, i + 1);
                  }
                  break;

            case 'g':
                  if(buffer.charAt(i + 1) == 'g')
                  {
                     buffer.setCharAt(i, (char)32);
                     delete(buffer, i + 1);
                  }
                  break;
         }
      }

      // Remove the 'h' following the letters a-g.
      for(int i = 0; i < buffer.length() - 1; i++)
      {
         switch(buffer.charAt(i))
         {
            case 'a':
            case 'b':
            case 'c':
            case 'd':
            case 'e':
            case 'f':
            case 'g':
                  // After the first pass, any a-g left is a real letter with its marker right
                  // after it. A real 'h' that follows the marker stays, since only one char is
                  // removed.
                  if(buffer.charAt(i + 1) == 'h')
                  {
                     delete(buffer, i + 1);
                  }
         }
      }
   }

   private final static void preset(StringBuffer buffer)
   {
      // The buffer must not be empty. The first and last chars are read before the reversal and
      // added back unchanged at both ends, so the buffer grows by two. For example, "Cab" reverses
      // to "baC", becomes "BeC" after the case flip at index 0 and the vowel shift, and ends as
      // "CBeCb".
      char first = buffer.charAt(0);
      char last  = buffer.charAt(buffer.length() - 1);

      // reverse order of buffer
      buffer.reverse();

      // flip the case of every third character and shift vowels over one
      for(int i = 0; i < buffer.length(); i++)
      {
         char ch = buffer.charAt(i);

         if(i % 3 == 0)
         {
            if(Character.isUpperCase(ch))
               ch = Character.toLowerCase(ch);
            else
               ch = Character.toUpperCase(ch);
         }

         buffer.setCharAt(i, shift(ch, true));
      }

      buffer.insert(0, first);
      buffer.append(last);

   }

   private final static void reset(StringBuffer buffer)
   {
      // This undoes preset in reverse order: it drops the two end copies, flips the same indexes,
      // shifts the vowels back and reverses. Because shift keeps case, flipping before or after it
      // gives the same result.
      delete(buffer, 0);
      buffer.setLength(buffer.length()-1);

      for(int i = 0; i < buffer.length(); i++)
      {
         char ch = buffer.charAt(i);

         if(i % 3 == 0)
         {
            if(Character.isUpperCase(ch))
               ch = Character.toLowerCase(ch);
            else
               ch = Character.toUpperCase(ch);
         }

         buffer.setCharAt(i, shift(ch, false));
      }

      // reverse order of buffer
      buffer.reverse();
   }

   /**
    * Vowels rotate a→e→i→o→u→a when forward and the other way otherwise, keeping case. All other
    * chars are returned unchanged.
    */
   private final static char shift(char src, boolean forward)
   {
      switch(src)
      {
         case 'a':
         case 'A':
            if(Character.isUpperCase(src))
            {
               if(forward)
                  return 'E';
               else
                  return 'U';
            }
            else
            {
               if(forward)
                  return 'e';
               else
                  return 'u';
            }

         case 'e':
         case 'E':
            if(Character.isUpperCase(src))
            {
               if(forward)
                  return 'I';
               else
                  return 'A';
            }
            else
            {
               if(forward)
                  return 'i';
               else
                  return 'a';
            }

         case 'i':
         case 'I':
            if(Character.isUpperCase(src))
            {
               if(forward)
                  return 'O';
               else
                  return 'E';
            }
            else
            {
               if(forward)
                  return 'o';
               else
                  return 'e';
            }

         case 'o':
         case 'O':
            if(Character.isUpperCase(src))
            {
               if(forward)
                  return 'U';
               else
                  return 'I';
            }
            else
            {
               if(forward)
                  return 'u';
               else
                  return 'i';
            }

         case 'u':
         case 'U':
            if(Character.isUpperCase(src))
            {
               if(forward)
                  return 'A';
               else
                  return 'O';
            }
            else
            {
               if(forward)
                  return 'a';
               else
                  return 'o';
            }

         default:
            return src;
      }

   }

////////////////////////////////////////////////////////////////
// Internals
////////////////////////////////////////////////////////////////

   private final static int getNextPrime(int num)
   {
      int prime;

      for(prime = num + 1; isPrime(prime) == false; prime++)
      {
      }

      return prime;
   }


   private final static boolean isPrime(int num)
   {
      for(int i = 2; i < num / 2; i++)
         if(num % i == 0)
            return false;

      return true;
   }


   /**
    * This removes the char at i by moving the tail left one place, so i must be below the length.
    */
   private final static void delete(StringBuffer buffer, int i)
   {
      int length = buffer.length() - 1;

      for(int j = i; j < length; j++)
         buffer.setCharAt(j, buffer.charAt(j + 1));

      buffer.setLength(length);
   }

}
