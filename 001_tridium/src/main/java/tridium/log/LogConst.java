package tridium.log;

/**
* LogConst defines common log constants.
*/
public interface LogConst
{
	/**
	 * MAX_ELEMENT_COUNT is 10, and IGNORE_AFTER and IGNORE_BEFORE are 0 and Long.MAX_VALUE.
	 */
	public final static int MAX_ELEMENT_COUNT	= 10;
	public final static long IGNORE_AFTER		= 0L;
	public final static long IGNORE_BEFORE		= 9223372036854775807L;
}
