/*
 * Exercises DefaultDynamicObjectIndividual on its own: typed reads of stored values and their
 * failure messages, collection fields created on demand, merging of references that share an id,
 * label lookup, and a round trip through a bare Jackson ObjectMapper. Each test builds its
 * individuals fresh, so no state is shared between them.
 */
package minezo.integration;

import static minezo.integration.testmodel.Examples.EX;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;

import minezo.integration.testmodel.Person;
import minezo.rdf.RdfLiteral;

public class DefaultDynamicObjectIndividualTest
{
	/**
	 * The RDF Schema label property, whose value getSomeLabel is expected to return.
	 */
	static final String LABEL = "http://www.w3.org/2000/01/rdf-schema#label";

	/**
	 * Wraps an individual in a plain public field so the Jackson test covers an individual nested
	 * as a property, not only one at top level.
	 */
	public static class Holder
	{
		public DefaultDynamicObjectIndividual individual;
	}

	@Test
	public void convertsFieldsAndNamesWhatCannotBeConverted()
	{
		DefaultDynamicObjectIndividual alice = new DefaultDynamicObjectIndividual(EX + "alice");
		// The string "42" is stored as is; getFieldAs is expected to convert it on read, here to
		// the BigInteger 42.
		alice.setField(EX + "n", "42");
		assertEquals(new BigInteger("42"), alice.getFieldAs(EX + "n", BigInteger.class));
		alice.setField(EX + "bad", "forty-two");
		try
		{
			alice.getFieldAs(EX + "bad", Integer.class);
			fail();
		}
		catch(RuntimeException e)
		{
			// The message must name the bad value, the field and the individual's id, so a failure
			// can be traced to where it came from.
			assertTrue(e.getMessage(), e.getMessage().contains("forty-two") && e.getMessage().contains(EX + "bad")
					&& e.getMessage().contains(EX + "alice"));
		}
		// Asking for an absent field as a collection is expected to store a new list in that
		// field, so the added "a" is visible through getField.
		alice.getFieldAsCollection(EX + "tags", String.class).add("a");
		assertEquals(Collections.singletonList("a"), alice.getField(EX + "tags"));
	}

	@Test
	public void normalizeKeepsOneInstancePerId()
	{
		DefaultDynamicObjectIndividual alice = new DefaultDynamicObjectIndividual(EX + "alice");
		DefaultDynamicObjectIndividual bareBob = new DefaultDynamicObjectIndividual(EX + "bob");
		Person typedBob = new Person();
		typedBob.setId(EX + "bob");
		// bareBob and typedBob share the id ex:bob; after normalize both references are expected
		// to be the same instance, the Person rather than the bare individual.
		alice.setField(EX + "knows", bareBob);
		alice.setField(EX + "friends", new ArrayList<>(Collections.singletonList(typedBob)));

		DefaultDynamicObjectIndividual.normalize(alice);

		assertSame(typedBob, alice.getField(EX + "knows"));
		assertSame(typedBob, ((ArrayList<?>) alice.getField(EX + "friends")).get(0));
	}

	@Test
	public void someLabelIsASingleValueOrTheFirstOfACollection()
	{
		DefaultDynamicObjectIndividual alice = new DefaultDynamicObjectIndividual(EX + "alice");
		// A lambda serves as the RdfLiteral; getSomeLabel is expected to give its lexical form.
		alice.setField(LABEL, (RdfLiteral) () -> "Alice");
		assertEquals("Alice", alice.getSomeLabel());
		// With a collection as the label, the first element is taken.
		alice.setField(LABEL, Collections.singletonList("Alicia"));
		assertEquals("Alicia", alice.getSomeLabel());
	}

	@Test
	public void plainJacksonWritesAndReadsIndividualsAloneAndAsProperties() throws Exception
	{
		ObjectMapper mapper = new ObjectMapper();
		DefaultDynamicObjectIndividual alice = new DefaultDynamicObjectIndividual(EX + "alice");
		alice.setField(EX + "name", "Alice");
		Holder holder = new Holder();
		holder.individual = alice;

		// A plain ObjectMapper with no JSON-LD support; the id and fields must survive both alone
		// and inside Holder.
		DefaultDynamicObjectIndividual read = mapper.readValue(mapper.writeValueAsString(alice), DefaultDynamicObjectIndividual.class);
		Holder readHolder = mapper.readValue(mapper.writeValueAsString(holder), Holder.class);

		assertEquals("Alice", read.getField(EX + "name"));
		assertEquals(EX + "alice", readHolder.individual.getId());
		assertEquals("Alice", readHolder.individual.getField(EX + "name"));
	}
}
