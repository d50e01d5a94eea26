/*
 * Holds a data point made of a timestamp and a float value. getFloat returns the value unchanged,
 * and Series.init reads it to find the minimum and maximum of a float series. toString appends the
 * value to the base record's text.
 */
package tridium.web.cx.pub.data;

public class FloatRecord extends Record
{

/*
************************************************************************
* Public API
************************************************************************
*/

	public float getFloat() { return value; }

	public String toString()
	{
		return super.toString() + " " + value;
	}

/*
************************************************************************
* Fields
************************************************************************
*/

	public final float value;

/*
************************************************************************
* Constructor
************************************************************************
*/

	public FloatRecord(long millis, float value)
	{
		super(millis);
		this.value = value;
	}

}
