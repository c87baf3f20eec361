/*
 * Checks the reader of the untyped package: it builds DefaultDynamicObjectIndividual only, keeps
 * @type as membership, and leaves an @id value as an individual even with translateToClassTypes
 * on.
 */
package minezo.integration.json.jackson.untyped;

import static minezo.integration.testmodel.Examples.EX;
import static minezo.integration.testmodel.Examples.XSD;
import static minezo.integration.testmodel.Examples.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import javax.ws.rs.core.MediaType;

import org.junit.Test;

import minezo.integration.DefaultDynamicObjectIndividual;
import minezo.integration.testmodel.Person;

public class UntypedTest {

	@Test
	public void readsPlainIndividualsOnly() {
		JsonLDMessageBodyReader reader = new JsonLDMessageBodyReader();
		reader.getDeserializer().setTranslateToClassTypes(true);

		DefaultDynamicObjectIndividual read = reader.readFromString(json("{'@id': '" + EX + "alice', '@type': '" + EX + "Person',"
				+ " '" + EX + "datatype': {'@id': '" + XSD + "int'}}"));

		assertEquals(DefaultDynamicObjectIndividual.class, read.getClass());
		assertEquals(Collections.singleton(EX + "Person"), read.getMembership());
		// The xsd:int reference is not turned into a class here; it stays a plain individual, and
		// writing it back keeps the id.
		assertEquals(DefaultDynamicObjectIndividual.class, read.getField(EX + "datatype").getClass());
		assertTrue(new JsonLDMessageBodyWriter().writeToString(read).contains(XSD + "int"));
		assertTrue(reader.isReadable(DefaultDynamicObjectIndividual.class, null, null, MediaType.APPLICATION_JSON_TYPE));
		// Person is refused, since this reader builds plain individuals only.
		assertFalse(reader.isReadable(Person.class, null, null, MediaType.APPLICATION_JSON_TYPE));
	}
}
