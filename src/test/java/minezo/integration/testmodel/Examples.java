package minezo.integration.testmodel;

/**
 * Shared names for the tests.
 */
public class Examples
{
	public static final String EX = "http://example.org/";
	public static final String XSD = "http://www.w3.org/2001/XMLSchema#";

	/**
	 * JSON written with single quotes, for readability in Java strings.
	 */
	public static String json(String singleQuoted)
	{
		return singleQuoted.replace('\'', '"');
	}
}
