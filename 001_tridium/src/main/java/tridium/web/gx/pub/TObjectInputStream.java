/*
 * Adds the ObjectInput interface to DataInputStream's primitive reads so Externalizable classes
 * such as LoadMsg can read from it; readObject always throws RuntimeException.
 */
package tridium.web.gx.pub;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;

public class TObjectInputStream extends DataInputStream
	implements ObjectInput
{
	public TObjectInputStream(InputStream in)
	{
		super(in);
	}
	
	public Object readObject() throws IOException
	{
		throw new RuntimeException("Not Externalizable");
	}
}
