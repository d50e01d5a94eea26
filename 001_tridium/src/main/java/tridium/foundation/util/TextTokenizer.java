package tridium.foundation.util;

/**
 * Tokenizer is a special case tokenizer for use in parsing
 * strings on encode/decode.
 *
 */
public class TextTokenizer
{

  /**
   * Reset the offset of this one to start.
   */
  public void reset()
    {
    this.offset = 0;
    }

  /**
   * Reset the array of characters for > 1 go around of data.
   */
  public void reset(String src)
    {
    this.src = src.toCharArray();
    this.offset = 0;

    // cache the last index for completeness queries.
    this.last = this.src.length-1;
    }

  /**
   * Return true if we are at the end of our data.
   */
  public boolean isComplete()
    {
    return(this.offset > this.last);
    }

  /**
   * Match a character in the source data.  Throw an
   * exception if the match is not made.
   *
   * @param c the character to match.
   */
  public void match(char c)
    {
    if((this.offset <= this.last) && (this.src[this.offset] == c))
    {
      this.offset++;
    }
    else
    {
      // The exception carries the whole source text, not just the position that failed.
      throw(new TextException(this.errorCode, new String(this.src)));
    }
    }

  /**
   * Match a single character of a set.
   *
   * @param set the string containing each character.
   * @return -1 if nothing matched.
   */
  public int matchSingle(String set)
    {
    if((this.offset <= this.last) && (set.indexOf(this.src[this.offset]) >= 0))
    {
      this.offset++;
      // Returns the matched char as an int, which can be told apart from -1.
      return(this.src[this.offset-1]);
    }

    return(-1);
    }

  /**
   * Match an unboundedly long run of characters from the set.
   *
   * @param set the set of characters to look for.
   * @return true if a match was found.
   */
  public boolean matchAll(String set)
    {
    boolean matched = false;

    if(this.offset <= this.last)
    {
      while(((this.offset <= this.last) && (set.indexOf(this.src[this.offset]) >= 0)))
      {
        matched = true;
        this.offset++;
      }
    }

    return(matched);
    }

  /**
   * Get an unboundedly long list of numbers.
   *
   * @return the positive int.
   */
  public int getInt()
    {
    // -1 marks end of input; a position with no digits returns 0, not -1, so that is not an error
    // here.
    int val = getInt(-1);

    if(val == -1)
    {
      throw(new TextException(this.errorCode, new String(this.src)));
    }

    return(val);
    }

  /**
   * Get an unboundedly long list of numbers.
   *
   * @param def the default return value.
   * @return the positive int value.
   */
  public int getInt(int def)
    {
    int val = 0;

    if(this.offset > this.last)
    {
      return(def);
    }

    while((this.offset <= this.last) && Character.isDigit(this.src[this.offset]))
    {
      // No overflow check: long digit runs wrap around.
      val = (val*10) + Character.digit(this.src[this.offset], 10);
      this.offset++;
    }

    return(val);
    }

  /**
   * Return a string of everything up to the given sentinel characters.
   * Note that this string does not necessarily have a sentinel character
   * after it, as it is at the end of the text.  This implementation
   * skips over the sentinel.
   *
   */
  public String getString(String sentinels)
    {
    int oldOffset = this.offset;
    
    while((this.offset <= this.last) && (sentinels.indexOf(this.src[this.offset]) == -1))
    {
      this.offset++;
    }

    int endOffset = this.offset;

    // we bumped right past them. Means, there were two of them together,
    // or the first character we looked for did not exist.
    if(oldOffset == endOffset)
    {
      this.offset++;
      return("");
    }

    // skip it.
    this.offset++;
    
    // else, it exists. return what we found.
    return(new String(this.src, oldOffset, endOffset-oldOffset));
    }

  /**
   * @param errorcode the Err code to use when throwing text exceptions.
   */
  public TextTokenizer(int errorcode, String src)
    {
    this.errorCode = errorcode;
    reset(src);
    }

  private int errorCode;
  private char[] src;
  private int offset;
  private int last;
}
