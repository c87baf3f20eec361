/*
 * Checks how the reader expands prefixes and @vocab terms, converts typed and plain values, and
 * resolves node references to existing or just-read individuals, and how it reports a nested node
 * that lacks an id.
 */
package minezo.integration.json.jackson;

import static minezo.integration.testmodel.Examples.EX;
import static minezo.integration.testmodel.Examples.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Collections;

import org.junit.Test;

import minezo.integration.DefaultDynamicObjectIndividual;
import minezo.integration.DynamicObjectIndividual;
import minezo.rdf.PlainLiteral;

public class JsonLDMessageBodyReaderTest {

	/**
	 * Vocabulary base: keys without a prefix, such as age, expand to V followed by the key.
	 */
	static final String V = EX + "v/";

	@Test
	public void readsPrefixesTypedValuesLiteralsAndJoinsIds() throws Exception {
		// age is a JSON string but typed xsd:int by the context, so it reads as 30; pi is an
		// untyped number read exactly; born carries its own xsd:integer; name has a language and
		// stays a plain literal.
		String json = json("{'@context': {'ex': '" + EX + "', '@vocab': '" + V + "',"
				+ " 'age': {'@type': 'http://www.w3.org/2001/XMLSchema#int'}},"
				+ " '@id': 'ex:alice', '@type': ['ex:Person'], 'age': '30', 'pi': 3.14159265358979323846,"
				+ " 'name': {'@value': 'Alice', '@language': 'en'},"
				+ " 'born': {'@value': '1990', '@type': 'http://www.w3.org/2001/XMLSchema#integer'},"
				+ " 'knows': {'@id': 'ex:bob', 'knows': {'@id': 'ex:alice'}}}");
		DefaultDynamicObjectIndividual cachedBob = new DefaultDynamicObjectIndividual(EX + "bob");

		// The function maps ex:bob to cachedBob, so the nested bob node fills that instance, and
		// bob's reference to ex:alice resolves to the individual being read.
		DynamicObjectIndividual alice = new JsonLDMessageBodyReader<>().readFrom(null,
				id -> id.equals(EX + "bob") ? cachedBob : null, new ByteArrayInputStream(json.getBytes("UTF-8")));

		assertEquals(EX + "alice", alice.getId());
		assertEquals(Collections.singleton(EX + "Person"), alice.getMembership());
		assertEquals(30, alice.getField(V + "age"));
		assertEquals(new BigDecimal("3.14159265358979323846"), alice.getField(V + "pi"));
		assertEquals("en", ((PlainLiteral) alice.getField(V + "name")).getLanguage());
		assertEquals(new BigInteger("1990"), alice.getField(V + "born"));
		assertSame(cachedBob, alice.getField(V + "knows"));
		assertSame(alice, cachedBob.getField(V + "knows"));
	}

	@Test
	public void refusesANodeWithoutIdNamingWhereItWas() {
		try {
			// The object under knows has no @id; the error must give its place as the enclosing
			// node's id followed by the key, unexpanded, in brackets.
			new JsonLDMessageBodyReader<>().readFromString(json("{'@id': '" + EX + "alice', 'knows': {'name': 'x'}}"));
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Expecting @id"));
			assertTrue(e.getMessage(), e.getMessage().contains(EX + "alice[knows]"));
		}
	}
}
