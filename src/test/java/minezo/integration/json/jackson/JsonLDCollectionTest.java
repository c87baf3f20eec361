/*
 * Writes a list of individuals as one JSON-LD document and reads it back, checking that the
 * context appears once at the top, that a node's entry holds only its id when it is repeated, and
 * that references are joined to the same read instance. Also checks that each reader constructor
 * reads a typed decimal at full precision.
 */
package minezo.integration.json.jackson;

import static minezo.integration.testmodel.Examples.EX;
import static minezo.integration.testmodel.Examples.XSD;
import static minezo.integration.testmodel.Examples.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Iterator;

import org.junit.Test;

import minezo.integration.DefaultDynamicObjectIndividual;
import minezo.integration.DynamicObjectIndividual;
import minezo.integration.testmodel.Person;

public class JsonLDCollectionTest {

	@Test
	public void writesAGraphWithOneContextAndReadsItBackJoined() throws Exception {
		DefaultDynamicObjectIndividual alice = new DefaultDynamicObjectIndividual(EX + "alice");
		DefaultDynamicObjectIndividual bob = new DefaultDynamicObjectIndividual(EX + "bob");
		alice.setField(EX + "knows", bob);
		bob.setField(EX + "age", 40);
		JsonLDCollectionMessageBodyWriter writer = new JsonLDCollectionMessageBodyWriter();
		writer.setNamespaceAbbreviation(EX, "ex");

		// bob's own @graph entry is expected to hold only his id, while the ex:age type in the
		// shared context shows his age was written elsewhere in the document.
		String json = writer.writeToString(Arrays.asList(alice, bob));
		JsonNode graph = new ObjectMapper().readTree(json);

		assertEquals(EX, graph.get("@context").get("ex").asText());
		// The Integer 40 gets xsd:int in the shared context rather than on the value itself.
		assertEquals(XSD + "int", graph.get("@context").get("ex:age").get("@type").asText());
		assertEquals(2, graph.get("@graph").size());
		// Only the top-level object carries @context; graph nodes rely on it.
		assertFalse(graph.get("@graph").get(0).has("@context"));
		assertEquals(new ObjectMapper().readTree("{\"@id\":\"ex:bob\"}"), graph.get("@graph").get(1));

		Iterator<DynamicObjectIndividual> read = new JsonLDCollectionMessageBodyReader<>().readFromString(json).iterator();
		DynamicObjectIndividual readAlice = read.next();
		DynamicObjectIndividual readBob = read.next();
		assertEquals(EX + "alice", readAlice.getId());
		// The id reference in alice's ex:knows is joined to the bob node read from the graph, so
		// both are one object.
		assertSame(readBob, readAlice.getField(EX + "knows"));
		// 40 must come back as an Integer, which equals the boxed 40, because the context types
		// ex:age as xsd:int.
		assertEquals(40, readBob.getField(EX + "age"));
	}

	@SuppressWarnings("unchecked")
	@Test
	public void everyConstructorReadsDecimalsExactly() {
		// The decimal has 21 significant digits, more than a double keeps; each constructor, with
		// no classes, a package or a class list, must give the exact BigDecimal the context's
		// xsd:decimal asks for.
		String json = json("{'@context': {'" + EX + "pi': {'@type': '" + XSD + "decimal'}},"
				+ " '@graph': [{'@id': '" + EX + "a', '" + EX + "pi': 3.14159265358979323846}]}");
		for (JsonLDCollectionMessageBodyReader<?> reader : Arrays.asList(new JsonLDCollectionMessageBodyReader<Person>(),
				new JsonLDCollectionMessageBodyReader<Person>("minezo.integration.testmodel"),
				new JsonLDCollectionMessageBodyReader<Person>(Person.class)))
			assertEquals(new BigDecimal("3.14159265358979323846"), reader.readFromString(json).iterator().next().getField(EX + "pi"));
	}
}
