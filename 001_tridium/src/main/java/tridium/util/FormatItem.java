package tridium.util;

import java.util.StringTokenizer;

class FormatItem
{
	public int argCount = 0;
	public String[] args;
	/**
	 * This is set from a static counter at construction, so instances are numbered 0, 1, 2 in
	 * creation order.
	 */
	public int index = nextIndex++;

	/**
	  Returns the arguments separated by commas.
	**/
	public String toString()
	{
		String strRetVal = "";

		for(int i = 0; i < args.length - 1; i++)
			strRetVal = strRetVal + args[i] + ", ";

		return strRetVal + args[args.length - 1];
	}

	/**
	  Splits the given parameters on spaces and commas.
	**/
	public FormatItem(String params)
	{
		// A run of spaces and commas counts as one break, so "x, y" gives ["x", "y"].
		StringTokenizer tokens = new StringTokenizer(params, " ,");
		args     = new String[tokens.countTokens()];
		argCount = args.length;

		int newIdx = 0;
		while(tokens.hasMoreTokens())
			args[newIdx++] = tokens.nextToken();
	}

	/**
	  Variable: nextIndex
	  ==========================
	  Next available Index.
	**/
	private static int nextIndex = 0;

}
