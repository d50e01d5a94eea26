package tridium.web.html;

import java.util.Hashtable;
import java.util.StringTokenizer;

public class ServerTagData
{
	/**
	 * @return the name of this tag.
	 */
	public String getTag()
	{
		return tag;
	}
  	
  	//////////////////////////////////////////////////////////////////////////
  	// Parameters
  	//////////////////////////////////////////////////////////////////////////
  
	/**
	 * @return the value of the specified parameter.
	 */
	public String getParameter(String name)
	{
		// A tag with no ':' has no parameter table, so every lookup returns null.
		if (params == null)
			return null;
		// Names are stored in lower case, so lookups ignore case; the name must not be null.
		return (String)params.get(name.toLowerCase());
	}
	
	/**
	 * @return the value of the specified parameter.  If parameter is not-defined,
	 * this method will return defaultValue (rather than null).
	 */
	public String getParameter(String name, String defaultValue)
	{
		String val = getParameter(name);
		if (val == null) return defaultValue;
		return val;
	}
	
	/**
	 * @return the value of the specified parameter as an integer.
	 * If parameter is not-defined or is not a valid integer value,
	 * this method will return defaultValue.
	 */
	public int getParameterInt(String name, int defaultValue)
	{
		return getParameterInt(name, defaultValue, 10);
	}
	
	/**
	 * @return the value of the specified parameter as an integer.
	 * If parameter is not-defined or is not a valid integer value,
	 * this method will return defaultValue.
	 */
	public int getParameterInt(String name, int defaultValue, int radix)
	{
		String val = getParameter(name);
		if (val == null) return defaultValue;
		try
		{
			// Any parse failure, such as "12a" or an empty value, falls back to defaultValue.
			return Integer.parseInt(val, radix);
		}
		catch(Exception e) { return defaultValue; }
	}

  	////////////////////////////////////////////////////////////////
  	// Initialization
  	////////////////////////////////////////////////////////////////
	
    
	public ServerTagData(String data)
	{
		// A null input leaves both tag and params null.
		if (data == null) return;
		int index = data.indexOf(':');
		if (index == -1)
		{
			tag = data;
			return;
		}
		tag = data.substring(0, index);
		params = new Hashtable<String,String>(3);
		// Pairs may be split by '&' or spaces, e.g. "chart:w=10&h=20" gives tag "chart" with w=10
		// and h=20.
		StringTokenizer st = new StringTokenizer(data.substring(index+1), "& ");
		while(st.hasMoreTokens())
		{
			String token = st.nextToken();
			index = token.indexOf('=');
			// Tokens without '=' are skipped; for a repeated name the last value wins.
			if (index == -1) continue;
			String name = token.substring(0, index);
			String val = token.substring(index +1);
			params.put(name.toLowerCase(), val);
		}
	}

	public String tag;
	private Hashtable params;
}
