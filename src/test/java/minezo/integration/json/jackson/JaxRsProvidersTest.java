/*
 * Drives the two single and two collection providers through the same steps a runtime takes: the
 * isReadable and isWriteable checks on class, generic type and media type, then getSize, then
 * readFrom and writeTo on byte streams. The collection providers get the generic List<Person> from
 * the resource method, since the element type is known only from it.
 */
package minezo.integration.json.jackson;

import static minezo.integration.testmodel.Examples.EX;
import static minezo.integration.testmodel.Examples.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.List;

import javax.ws.rs.core.MediaType;

import org.junit.Test;

import minezo.integration.DynamicObjectIndividual;
import minezo.integration.testmodel.Person;

/**
 * Calls the providers as a JAX-RS 2 runtime does for a resource method taking and returning
 * these types.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class JaxRsProvidersTest {

	// The media type the providers must accept; text/plain serves as the refused case.
	static final MediaType JSON = MediaType.APPLICATION_JSON_TYPE;

	// Its parameter supplies List<Person> through reflection, since a class literal cannot carry a
	// type argument.
	public List<Person> resource(List<Person> people) {
		return people;
	}

	@Test
	public void readsAndWritesIndividualsAndLists() throws Exception {
		// getGenericParameterTypes keeps the type argument that List.class erases, giving a
		// ParameterizedType for List<Person>.
		Type listOfPerson = getClass().getMethod("resource", List.class).getGenericParameterTypes()[0];
		JsonLDMessageBodyReader<Person> reader = new JsonLDMessageBodyReader<>();
		JsonLDCollectionMessageBodyReader<Person> listReader = new JsonLDCollectionMessageBodyReader<>();
		JsonLDMessageBodyWriter writer = new JsonLDMessageBodyWriter();
		JsonLDCollectionMessageBodyWriter listWriter = new JsonLDCollectionMessageBodyWriter();

		assertTrue(reader.isReadable(Person.class, Person.class, null, JSON));
		assertFalse(reader.isReadable(Person.class, Person.class, null, MediaType.TEXT_PLAIN_TYPE));
		// String is refused even with JSON, so the reader's check depends on the Java type as well
		// as the media type.
		assertFalse(reader.isReadable(String.class, String.class, null, JSON));
		assertTrue(listReader.isReadable(List.class, listOfPerson, null, JSON));
		// A raw List carries no element type, and the list reader is expected to refuse it.
		assertFalse(listReader.isReadable(List.class, List.class, null, JSON));
		assertTrue(writer.isWriteable(Person.class, Person.class, null, JSON));
		assertFalse(writer.isWriteable(Person.class, Person.class, null, MediaType.TEXT_PLAIN_TYPE));
		assertTrue(listWriter.isWriteable(List.class, listOfPerson, null, JSON));
		assertFalse(listWriter.isWriteable(List.class, List.class, null, JSON));
		// -1 tells the runtime that the size is unknown.
		assertEquals(-1, writer.getSize(null, Person.class, Person.class, null, JSON));
		assertEquals(-1, listWriter.getSize(null, List.class, listOfPerson, null, JSON));

		String node = "{'@id': '" + EX + "alice', '@type': '" + EX + "Person'}";
		// Annotations and headers are passed as null; the readers are expected to work without
		// them.
		Person person = reader.readFrom(Person.class, Person.class, null, JSON, null, body(json(node)));
		// A collection body is a JSON-LD object with an @graph array, and its ex:Person node is
		// expected back as a Person.
		Collection<Person> people = listReader.readFrom((Class) List.class, listOfPerson, null, JSON, null,
				body(json("{'@graph': [" + node + "]}")));
		assertEquals(Person.class, people.iterator().next().getClass());

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writer.writeTo(person, Person.class, Person.class, null, JSON, null, out);
		assertTrue(out.toString("UTF-8").contains(EX + "alice"));
		// reset empties the buffer so the next check sees only the list writer's output.
		out.reset();
		listWriter.writeTo((Collection) people, List.class, listOfPerson, null, JSON, null, out);
		// A collection is written as one graph.
		assertTrue(out.toString("UTF-8").contains("@graph"));
	}

	static ByteArrayInputStream body(String json) throws Exception {
		return new ByteArrayInputStream(json.getBytes("UTF-8"));
	}
}
