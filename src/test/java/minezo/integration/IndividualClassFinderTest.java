/*
 * Checks that JSON-LD readers build the most specific known class for a node's types, whether the
 * classes come from scanning a package or from a list, and that concept and datatype ids can be
 * read back as Class values.
 */
package minezo.integration;

import static minezo.integration.testmodel.Examples.EX;
import static minezo.integration.testmodel.Examples.json;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import minezo.integration.json.jackson.JsonLDMessageBodyReader;
import minezo.integration.json.jackson.JsonLDMessageBodyWriter;
import minezo.integration.testmodel.Agent;
import minezo.integration.testmodel.Person;

@SuppressWarnings({"unchecked", "rawtypes"})
public class IndividualClassFinderTest
{
	// Shared fragment: the prefix ex for the example namespace and the node id ex:alice; each
	// caller appends @type.
	static final String CONTEXT = "'@context': {'ex': '" + EX + "'}, '@id': 'ex:alice'";

	@Test
	public void readsTheMostSpecificClassFromPackageOrClasses()
	{
		// Person extends Agent, so Agent.isAssignableFrom(Person) is true and
		// Person.isAssignableFrom(Agent) false; Person is chosen whichever of the two is seen
		// first.
		String json = json("{" + CONTEXT + ", '@type': ['ex:Agent', 'ex:Person']}");
		assertEquals(Person.class, new JsonLDMessageBodyReader("minezo.integration.testmodel").readFromString(json).getClass());
		assertEquals(Person.class, new JsonLDMessageBodyReader(Agent.class, Person.class).readFromString(json).getClass());
		// One type given as a string counts as that type.
		assertEquals(Agent.class, new JsonLDMessageBodyReader(Agent.class, Person.class)
				.readFromString(json("{" + CONTEXT + ", '@type': 'ex:Agent'}")).getClass());
	}

	@Test
	public void translatesConceptAndDatatypeIdsToClasses()
	{
		DefaultDynamicObjectIndividual alice = new DefaultDynamicObjectIndividual(EX + "alice");
		// Class values are written as ids and, with translateToClassTypes on, read back as
		// classes: Person through its SourceURI, Integer through the xsd:int datatype the
		// translator maps it to.
		alice.setField(EX + "kind", Person.class);
		alice.setField(EX + "datatype", Integer.class);
		JsonLDMessageBodyReader reader = new JsonLDMessageBodyReader(Person.class);
		reader.getDeserializer().setTranslateToClassTypes(true);

		DynamicObjectIndividual read = reader.readFromString(new JsonLDMessageBodyWriter().writeToString(alice));

		assertEquals(Person.class, read.getField(EX + "kind"));
		assertEquals(Integer.class, read.getField(EX + "datatype"));
	}
}
