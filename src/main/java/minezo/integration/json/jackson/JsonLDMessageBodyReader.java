/*
 * Turns a JSON request body into a DynamicObjectIndividual for a JAX-RS container. isReadable
 * accepts JSON-compatible media types for DynamicObjectIndividual subtypes, and readFrom parses
 * the stream into a Jackson tree with the shared mapper and hands that tree to the deserializer.
 * The constructors set which classes the deserializer's class finder knows, either by package or
 * by an explicit list, and each container read also adds the requested class to that finder. The
 * readFromString methods let code outside the container run the same path on a string, optionally
 * with a cache passed through to the deserializer.
 */
package minezo.integration.json.jackson;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import javax.ws.rs.Consumes;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.Provider;

import minezo.integration.DynamicObjectIndividual;
import minezo.integration.IndividualClassFinder;
import minezo.integration.json.jackson.DynamicObjectIndividualJsonLDJsonDeserializer.DynamicIndividualCache;
import minezo.rdf.XsdLiteralNativeTypeTranslator;

@Provider
@Consumes(MediaType.APPLICATION_JSON)
public class JsonLDMessageBodyReader<Individual extends DynamicObjectIndividual>
		implements MessageBodyReader<Individual> {
	
	/**
	 * Every read and setter reaches this deserializer only through getDeserializer(), so a
	 * subclass can substitute its own by overriding that getter.
	 */
	DynamicObjectIndividualJsonLDJsonDeserializer deserializer = new DynamicObjectIndividualJsonLDJsonDeserializer();
	ObjectMapper mapper = new ObjectMapper();
	
	public DynamicObjectIndividualJsonLDJsonDeserializer getDeserializer() {
		return deserializer;
	}
	
	public void setXsdLiteralNativeTypeTranslator(XsdLiteralNativeTypeTranslator translator) {
	    getDeserializer().setXsdLiteralNativeTypeTranslator(translator);
	}
		
	public ObjectMapper getMapper() {
		return mapper;
	}
	
	public JsonLDMessageBodyReader() {
	    // Floating-point values such as 0.1 become BigDecimal nodes instead of doubles, so their
	    // decimal digits reach the deserializer unrounded.
	    mapper.enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS);
	}
	
	public JsonLDMessageBodyReader(String basePackage) {
		this();
		// Only this constructor and the next install a class finder here; the no-argument
		// constructor sets none.
		getDeserializer().setIndividualClassFinder(new IndividualClassFinder(basePackage));
	}
	
	public JsonLDMessageBodyReader(Class<Individual>... knownClasses) {
		this();
	    getDeserializer().setIndividualClassFinder(new IndividualClassFinder(knownClasses));
	}
	
	@SuppressWarnings("rawtypes")
	@Override
	public boolean isReadable(Class<?> clazz, Type genericType,
			Annotation[] annotations, MediaType mediaType) {
		return 	mediaType.isCompatible( MediaType.APPLICATION_JSON_TYPE )
			&&	DynamicObjectIndividual.class.isAssignableFrom(clazz);
	}

	/** readFrom(...) consumes the byte stream from the entity-body into the intended
	 * object. The intended object must be a DynamicObjectIndividual and is given through clazz, such
	 * that Individual must be a subtype of DynamicObjectIndividual.
	 * 
	 * If the stream contains a Json-object describing an instance of some class different than clazz a cast
	 * to clazz may fail at runtime (ClassCastException).
	 */
	@Override
	public Individual readFrom(Class<Individual> clazz, Type genericType,
			Annotation[] annotations, MediaType mediaType,
			MultivaluedMap<String, String> httpHeaders, InputStream entityStream)
			throws IOException, WebApplicationException {
		// The container path passes no cache, so each request is deserialized on its own.
		return readFrom(clazz, null, entityStream);
	}

	
	public Individual readFrom(Class<Individual> clazz, DynamicIndividualCache cache, 
			InputStream entityStream)
			throws IOException, WebApplicationException {
		// Registering the requested class before parsing lets the finder resolve JSON that names
		// it; readFromString passes null and so relies only on the classes known from
		// construction.
		if (clazz != null)
			getDeserializer().getIndividualClassFinder().addKnownClass(clazz);
		
	    JsonNode node = mapper.readTree(entityStream); 
	    
	    if (node.isArray())
	    	throw new RuntimeException("XXX NYI");
	    	
	    // This cast is unchecked: the result is whatever object the deserializer built from the
	    // JSON.
	    return (Individual) getDeserializer().readFrom(node, cache);
	}

	public Individual readFromString(String json) {
		return readFromString(json, null);
	}
	
	public Individual readFromString(String json, DynamicIndividualCache cache) {
		try {
			// An IOException from parsing malformed JSON is rethrown unchecked, so callers of the
			// string methods need no throws clause.
			return readFrom(null, cache, new ByteArrayInputStream(json.getBytes("UTF8")));
		} catch (IOException ex) {
			throw new RuntimeException(ex);
		}
	}
}
