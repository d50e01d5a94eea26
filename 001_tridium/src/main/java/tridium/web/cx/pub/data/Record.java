package tridium.web.cx.pub.data;

import java.io.Serializable;

/**
 * Record models one datapoint consisting of a timestamp and
 * a numeric value or enum tag ordinal.
 */
public abstract class Record
implements Serializable
{

/*
************************************************************************
* Public API
************************************************************************
*/

	/**
	 * Get numeric value.
	 */
	abstract float getFloat();

/*
************************************************************************
* Fields 
************************************************************************
*/

	public long         millis;

/*
************************************************************************
* Constructor
************************************************************************
*/

	public Record(long millis)
	{
		this.millis = millis;
	}

}
