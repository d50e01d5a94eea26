/*
 * Carries a background color, a user mask and an array of GxData items through Java's
 * Externalizable streams; readExternal reads the fields in exactly the order writeExternal writes
 * them: color, mask, item count, then for each item its type, handle and own payload.
 */
package tridium.web.gx.pub;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;

import tridium.gx.data.GxData;

public class LoadMsg implements Externalizable
{	
	public void readExternal(ObjectInput in) throws IOException
	{
		bgColor = in.readInt();
		userMask = in.readLong();
		int size = in.readInt();
		if (size < 0)
			throw new IOException("Invalid data count: " + size);
		ArrayList<GxData> list = new ArrayList<GxData>();
		for (int i = 0; i < size; ++i)
		{
			// The type is read first because GxData.create needs it to build the item before its
			// handle and payload can be filled in.
			int type = in.readInt();
			GxData item = GxData.create(type);
			item.handle = in.readInt();
			item.readExternal(0, in);
			list.add(item);
		}
		data = list.toArray(new GxData[list.size()]);
	}
	
	public void writeExternal(ObjectOutput out) throws IOException
	{
		out.writeInt(bgColor);
		out.writeLong(userMask);
		out.writeInt(data.length);
		for (int i = 0; i < data.length; ++i)
		{
			out.writeInt(data[i].getType());
			out.writeInt(data[i].handle);
			data[i].writeExternal(0, out);
		}
	}

	public LoadMsg(int bgColor, GxData[] data, long userMask)
	{
		this.bgColor = bgColor;
		this.data = data;
		this.userMask = userMask;
	}
	
	public LoadMsg()
	{
	}
	
	public int bgColor;
	public GxData[] data;
	public long userMask;
}
