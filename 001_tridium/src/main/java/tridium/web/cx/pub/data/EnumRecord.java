/*
 * Holds a data point made of a timestamp and an enum tag ordinal. getFloat widens the ordinal to
 * float, so enum records can be read through the same numeric accessor as float records. toString
 * appends the ordinal to the base record's text.
 */
package tridium.web.cx.pub.data;

public class EnumRecord extends Record
{

/*
************************************************************************
* Public API
************************************************************************
*/

	public float getFloat() { return (float)value; }

	public String toString()
	{
		return super.toString() + " " + value;
	}

/*
************************************************************************
* Fields
************************************************************************
*/

	public final int value;

/*
************************************************************************
* Constructor
************************************************************************
*/

	public EnumRecord(long millis, int value)
	{
		super(millis);
		this.value = value;
	}

}
