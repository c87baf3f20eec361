/*
 * Checks the default datatype mapping end to end through the JSON-LD writer and reader: each
 * mapped Java type survives a round trip, an unknown datatype is kept as a typed literal, a bad
 * lexical form fails naming its place, and a translator set on the reader takes over conversion.
 */
package minezo.rdf;

import static minezo.integration.testmodel.Examples.EX;
import static minezo.integration.testmodel.Examples.XSD;
import static minezo.integration.testmodel.Examples.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;

import org.junit.Test;

import minezo.integration.DefaultDynamicObjectIndividual;
import minezo.integration.DynamicObjectIndividual;
import minezo.integration.json.jackson.JsonLDMessageBodyReader;
import minezo.integration.json.jackson.JsonLDMessageBodyWriter;

public class XsdLiteralNativeTypeTranslatorTest
{
	@Test
	public void writtenValuesReadBackEqual()
	{
		// One value per class the default translator maps, in its order: Integer, BigInteger,
		// Long, Float, Double, BigDecimal, Boolean, String and Date. The date is a whole number of
		// seconds, since DATE_TIME_PATTERN drops milliseconds and any would be lost on the way
		// back.
		Object[] values = {7, new BigInteger("123456789012345678901234567890"), 8L, 1.5f, 2.25,
				new BigDecimal("3.14159265358979323846"), true, "text", new Date(1700000000000L)};
		DefaultDynamicObjectIndividual individual = new DefaultDynamicObjectIndividual(EX + "a");
		// Field names are EX followed by the index, so EX + 0 holds 7.
		for(int i = 0; i < values.length; i++) individual.setField(EX + i, values[i]);

		DynamicObjectIndividual read = new JsonLDMessageBodyReader<>().readFromString(
				new JsonLDMessageBodyWriter().writeToString(individual));

		// equals needs the exact class back, so 8L must return as a Long, not an Integer, and 1.5f
		// as a Float.
		for(int i = 0; i < values.length; i++) assertEquals(values[i], read.getField(EX + i));
	}

	@Test
	public void keepsUnknownDatatypesAndFailsOnBadLexicalForms()
	{
		// The default translator returns null for a datatype it does not map; the value is then
		// expected as a TypedLiteral keeping its type and lexical form.
		TypedLiteral unknown = (TypedLiteral) new JsonLDMessageBodyReader<>().readFromString(json(
				"{'@id': '" + EX + "a', '" + EX + "p': {'@value': 'v', '@type': '" + EX + "Unknown'}}"))
				.getField(EX + "p");
		assertEquals(EX + "Unknown", unknown.getType());
		assertEquals("v", unknown.getValue());
		try
		{
			// abc under xsd:int makes Integer.valueOf throw; the error must carry the value and
			// its place as id[property].
			new JsonLDMessageBodyReader<>().readFromString(json(
					"{'@id': '" + EX + "a', '" + EX + "p': {'@value': 'abc', '@type': '" + XSD + "int'}}"));
			fail();
		}
		catch(RuntimeException e)
		{
			assertTrue(e.getMessage(), e.getMessage().contains("abc") && e.getMessage().contains(EX + "a[" + EX + "p]"));
		}
	}

	@Test
	public void usesTheTranslatorSetOnTheReader()
	{
		JsonLDMessageBodyReader<DynamicObjectIndividual> reader = new JsonLDMessageBodyReader<>();
		// Overrides only xsdLiteralToNative: ex:Color becomes "color " plus the lexical form, and
		// every other datatype goes to the default.
		reader.setXsdLiteralNativeTypeTranslator(new XsdLiteralNativeTypeTranslator.DefaultXsdLiteralNativeTypeTranslator()
			{
				@Override
				public Object xsdLiteralToNative(String lexical, String xsdType)
				{
					return xsdType.equals(EX + "Color") ? "color " + lexical : super.xsdLiteralToNative(lexical, xsdType);
				}
			});
		// Reading red as ex:Color gives "color red", showing the reader converts through the
		// translator set on it.
		assertEquals("color red", reader.readFromString(json(
				"{'@id': '" + EX + "a', '" + EX + "p': {'@value': 'red', '@type': '" + EX + "Color'}}")).getField(EX + "p"));
	}
}
