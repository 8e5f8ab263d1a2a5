/*
 * Turns stored appearance strings into color strings and font descriptors. getColor takes one of
 * three inputs: a decimal integer split into byte channels, a prefixed hex string whose byte order
 * is reversed, or a named color matched against a fixed table. WFRFont splits a separated font
 * string into name, size, four style flags and an optional color that goes through getColor.
 */
package wfr.com;

import java.io.Serializable;
import java.util.List;

import unnamed.a;

import wfr.util.Functions;

public class WFRAppearance
{
	public static WFRFont getFont(String strFont)
	{
		return new WFRFont(strFont);
	}

	public static String getColor(String color)
	{
		boolean isInt = true;
		// A string that is not numeric, null included, fails the parse and takes the string
		// branches. A null color then throws NullPointerException at startsWith.
		try
		{
			Integer.parseInt(color);
		}
		catch (Exception e)
		{
			isInt = false;
		}

		String value = "";

		if (isInt)
		{
			value = tColorToHex(Integer.parseInt(color));
		}
		else
		{
			if (color.startsWith(a.a("")))
			{
				value = color.substring(3);

				// After the 3-character prefix is dropped, the pairs are reversed, so "0000FF"
				// becomes "FF" + "00" + "00" = "FF0000". Fewer than 4 remaining characters throws
				// StringIndexOutOfBoundsException.
				value = value.substring(4,value.length()) + value.substring(2,4) + value.substring(0,2);
			}
			else
			{
				value = convertDelphiColor(color);
			}
		}

		// The prefix is added only to non-empty results other than one special value.
		if (value.length() > 0 && !value.equals(a.a("")))
		{
			value =  "" + value;
		}
		return value;
	}

	private static String fix(String t)
	{
		if (t.length() < 2)
		{
			return "" + t.toUpperCase();
		}
		else
		{
			return t.toUpperCase();
		}
	}

	private static int getGValue(int color)
	{
		// Shifting, then casting to byte, keeps 8 bits, and the 0xFF mask removes sign extension.
		// For 0x123456, red is 0x56, green 0x34 and blue 0x12.
		return (0x000000FF & (byte) (color >> 8));
	}

	private static int getBValue(int color)
	{
		return (0x000000FF & (byte) (color >> 16));
	}

	private static int getRValue(int color)
	{
		return (0x000000FF & (byte) (color));
	}

	/**
	 * Exact, case-sensitive comparisons where the first match wins; an unmatched name gives an
	 * empty string.
	 */
	private static String convertDelphiColor(String color)
	{
		if (color.equals(a.a("")))
		{
			return (a.a(""));
		}
		if (color.equals(a.a("")))
		{
			return (a.a(""));
		}
		if (color.equals(a.a("")))
		{
			return (a.a(""));
		}
		if (color.equals(a.a("")))
		{
			return (a.a(""));
		}
		if (color.equals(a.a("")))
		{
			return (a.a(""));
		}
		if (color.equals(a.a("")))
		{
			return (a.a(""));
		}
		if (color.equals(a.a("")))
		{
			return (a.a(""));
		}
		if (color.equals(a.a("")))
		{
			return (a.a(""));
		}
		if (color.equals(a.a("")))
		{
			return (a.a(""));
		}
		if (color.equals(a.a("")))
		{
			return (a.a(""));
		}
		if (color.equals(a.a("")))
		{
			return (a.a(""));
		}
		if (color.equals(a.a("")))
		{
			return (a.a(""));
		}
		if (color.equals(a.a("")))
		{
			return (a.a(""));
		}
		if (color.equals(a.a("")))
		{
			return (a.a(""));
		}
		if (color.equals(a.a("")))
		{
			return (a.a(""));
		}
		if (color.equals(a.a("")))
		{
			return (a.a(""));
		}
		if (color.equals(a.a("")))
		{
			return (a.a(""));
		}
		if (color.equals(a.a("")))
		{
			return (a.a(""));
		}
		if (color.equals(a.a("")))
		{
			return (a.a(""));
		}
		if (color.equals(a.a("")))
		{
			return (a.a(""));
		}
		if (color.equals(a.a("")) || color.equals(a.a("")))
		{
			return (a.a(""));
		}
		if (color.equals(a.a("")))
		{
			return (a.a(""));
		}
		return "";
	}

	private static String tColorToHex(int color)
	{
		// -1 maps to a special value and any other negative number to an empty string;
		// non-negative values are printed red, green, blue.
		if (color == -1)
		{
			return (a.a(""));
		}
		if (color < 0)
		{
			return "";
		}
		return fix(Integer.toHexString(getRValue(color))) + fix(Integer.toHexString(getGValue(color))) + fix(Integer.toHexString(getBValue(color)));
	}

	public static class WFRFont implements Serializable
	{
		private static final long serialVersionUID = -7719607933689463627L;
		public String FONT     = "";
		public String SIZE     = "";
		public boolean BOLD      = false;
		public boolean ITALIC    = false;
		public boolean UNDERLINE = false;
		public boolean STRIKEOUT = false;
		public String COLOR = "";

		/**
		 * Fewer than three values leaves every default. The flags value needs at least four
		 * characters, or charAt throws; a '1' at positions 0 to 3 sets bold, italic, underline and
		 * strikeout, so "1010" means bold and underline. A non-empty size gets a suffix, and a
		 * fourth value sets COLOR.
		 */
		public WFRFont(String sFont)
		{
			List values = Functions.stringToList(sFont, a.a(""));
			if (values.size() > 2)
			{
				FONT = (String)values.get(0);
				if (((String)values.get(1)).length() > 0)
				{
					SIZE = (String)values.get(1) + a.a("");
				}
				String flags = (String)values.get(2);
				BOLD          = flags.charAt(0) == '1';
				ITALIC        = flags.charAt(1) == '1';
				UNDERLINE     = flags.charAt(2) == '1';
				STRIKEOUT     = flags.charAt(3) == '1';
				if (values.size() > 3)
				{
					COLOR = WFRAppearance.getColor((String)values.get(3));
				}
			}
		}
	}

}
