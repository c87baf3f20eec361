/*
 * Reads JSON bodies into DefaultDynamicObjectIndividual alone, reusing the generic reader's
 * parsing but swapping in a deserializer that builds a DefaultDynamicObjectIndividual for any
 * individual whose class it cannot resolve.
 */
package minezo.integration.json.jackson.untyped;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Set;

import javax.ws.rs.Consumes;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.Provider;

import minezo.integration.DefaultDynamicObjectIndividual;
import minezo.integration.json.jackson.DynamicObjectIndividualJsonLDJsonDeserializer;

@Provider
@Consumes(MediaType.APPLICATION_JSON)
public class JsonLDMessageBodyReader 
		extends minezo.integration.json.jackson.JsonLDMessageBodyReader<DefaultDynamicObjectIndividual>
		implements MessageBodyReader<DefaultDynamicObjectIndividual> {

	/**
	 * This field hides the superclass field of the same name; the getDeserializer override makes
	 * the inherited readFrom and setters use this one.
	 */
	DynamicObjectIndividualJsonLDJsonDeserializer deserializer = 
	    new DefaultDynamicObjectIndividualJsonLDJsonDeserializer();

	@Override
	public DynamicObjectIndividualJsonLDJsonDeserializer getDeserializer() {
		return deserializer;
	}

	@Override
	public boolean isReadable(Class<?> clazz, Type genericType,
			Annotation[] annotations, MediaType mediaType) {
		// equals rather than isAssignableFrom means only an exact request for
		// DefaultDynamicObjectIndividual is accepted, not a subtype.
		return 	mediaType.isCompatible( MediaType.APPLICATION_JSON_TYPE )
			&&	DefaultDynamicObjectIndividual.class.equals(clazz);
	}
	
	static class DefaultDynamicObjectIndividualJsonLDJsonDeserializer 
			extends DynamicObjectIndividualJsonLDJsonDeserializer {
		@Override
		protected Object constructUnknownObject(String id,
				Set<String> membership) {
			// An individual of no known class is always a DefaultDynamicObjectIndividual, never a Class.
			return new DefaultDynamicObjectIndividual();
		}
	}
}
