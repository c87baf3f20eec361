/*
 * Writes one individual holding each kind of value and checks the JSON-LD produced: compacted ids
 * and types, datatypes moved into the context, literal forms, omitted nulls, a cut reference
 * cycle, and a mixed list that reads back as written.
 */
package minezo.integration.json.jackson;

import static minezo.integration.testmodel.Examples.EX;
import static minezo.integration.testmodel.Examples.XSD;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.fasterxml.jackson.core.util.MinimalPrettyPrinter;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import org.junit.Test;

import minezo.integration.DefaultDynamicObjectIndividual;
import minezo.rdf.PlainLiteral;
import minezo.rdf.TypedLiteral;

public class JsonLDMessageBodyWriterTest {

	@Test
	public void writesIdTypesContextLiteralsAndCutsCycles() throws Exception {
		DefaultDynamicObjectIndividual alice = new DefaultDynamicObjectIndividual(EX + "alice");
		DefaultDynamicObjectIndividual bob = new DefaultDynamicObjectIndividual(EX + "bob");
		alice.setMembership(Collections.singleton(EX + "Person"));
		alice.setField(EX + "age", 30);
		alice.setField(EX + "name", new PlainLiteral() {
			public String getValue() {return "Alice";}
			public String getLanguage() {return "en";}
		});
		alice.setField(EX + "code", new TypedLiteral() {
			public String getValue() {return "x1";}
			public String getType() {return EX + "Code";}
		});
		alice.setField(EX + "knows", bob);
		alice.setField(EX + "nothing", null);
		alice.setField(EX + "when", Arrays.asList(30, new Date(0)));
		// alice and bob refer to each other; at alice's second appearance only her id is expected,
		// which keeps the output finite.
		bob.setField(EX + "knows", alice);

		JsonLDMessageBodyWriter writer = new JsonLDMessageBodyWriter();
		// Makes ex the prefix for the example namespace, so ids, types and keys below are
		// compacted.
		writer.setNamespaceAbbreviation("ex", EX);
		// With nulls off, ex:nothing, set to null, is left out of the output.
		writer.setOutputNulls(false);
		// MinimalPrettyPrinter writes no line breaks, which the first assertion checks.
		writer.setPrettyPrinter(new MinimalPrettyPrinter());
		String json = writer.writeToString(alice);
		JsonNode node = new ObjectMapper().readTree(json);

		assertFalse(json.contains("\n"));
		assertEquals("ex:alice", node.get("@id").asText());
		assertEquals("ex:Person", node.get("@type").get(0).asText());
		assertEquals(EX, node.get("@context").get("ex").asText());
		// The number stays a JSON number; its xsd:int type goes into the context under the same
		// key.
		assertEquals(30, node.get("ex:age").asInt());
		assertEquals(XSD + "int", node.get("@context").get("ex:age").get("@type").asText());
		assertEquals("en", node.get("ex:name").get("@language").asText());
		// A typed literal is written as its bare lexical form, with its datatype, compacted to
		// ex:Code, placed in the context.
		assertEquals("x1", node.get("ex:code").asText());
		assertEquals("ex:Code", node.get("@context").get("ex:code").get("@type").asText());
		assertFalse(node.has("ex:nothing"));
		assertEquals("ex:bob", node.get("ex:knows").get("@id").asText());
		assertEquals(new ObjectMapper().readTree("{\"@id\":\"ex:alice\"}"), node.get("ex:knows").get("ex:knows"));
		// A date whose property already has another type is still read back as a date.
		assertEquals(Arrays.asList(30, new Date(0)),
				new JsonLDMessageBodyReader<>().readFromString(json).getField(EX + "when"));
	}
}
