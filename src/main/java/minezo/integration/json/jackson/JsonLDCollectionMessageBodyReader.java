/*
 * Reads a JSON-LD request body into a collection of DynamicObjectIndividual subclasses for JAX-RS.
 * The body is parsed into a Jackson tree, and an object root is handed to the deserializer's
 * readGraphFrom. The deserializer's class finder determines which Java classes can be produced. It
 * is seeded by the package-name or class-list constructor, and readFrom adds the requested element
 * class to it. readFromString feeds a string through the same readFrom path.
 */
package minezo.integration.json.jackson;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collection;

import javax.ws.rs.Consumes;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.Provider;

import minezo.integration.DynamicObjectIndividual;
import minezo.integration.IndividualClassFinder;
import minezo.rdf.XsdLiteralNativeTypeTranslator;

@Provider
@Consumes("application/json")
public class JsonLDCollectionMessageBodyReader<Individual extends DynamicObjectIndividual> implements MessageBodyReader<Collection<Individual>> {

    /**
     * One deserializer is shared by every read, so classes registered on its class finder
     * accumulate across requests.
     */
    DynamicObjectIndividualJsonLDJsonDeserializer deserializer = new DynamicObjectIndividualJsonLDJsonDeserializer();
    ObjectMapper mapper = new ObjectMapper();

    public DynamicObjectIndividualJsonLDJsonDeserializer getDeserializer() {
        return deserializer;
    }
    
    public void setXsdLiteralNativeTypeTranslator(XsdLiteralNativeTypeTranslator xsdLiteralNativeTypeTranslator) {
        getDeserializer().setXsdLiteralNativeTypeTranslator(xsdLiteralNativeTypeTranslator);
    }

    public ObjectMapper getMapper() {
        return mapper;
    }

    public JsonLDCollectionMessageBodyReader() {
        // Floating-point numbers are read as BigDecimal; the package and class constructors chain
        // here.
        mapper.enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS);
    }

    public JsonLDCollectionMessageBodyReader(String packageName) {
        this();
        getDeserializer().setIndividualClassFinder(new IndividualClassFinder(packageName));
    }

    /**
     * Only the listed classes are given to the finder; the element class of each request is added
     * later in readFrom.
     */
    public JsonLDCollectionMessageBodyReader(Class<Individual>... classes) {
        this();
        getDeserializer().setIndividualClassFinder(new IndividualClassFinder(classes));
    }

    @Override
    public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        // Accepts only JSON-compatible media types and a Collection whose single type argument is
        // a concrete subclass of DynamicObjectIndividual, such as List<Person>; a wildcard or
        // type-variable argument fails the instanceof Class check.
        return mediaType.isCompatible(MediaType.APPLICATION_JSON_TYPE)
                && Collection.class.isAssignableFrom(type)
                && genericType instanceof ParameterizedType
                && ((ParameterizedType) genericType).getActualTypeArguments().length == 1
                && ((ParameterizedType) genericType).getActualTypeArguments()[0] instanceof Class
                && DynamicObjectIndividual.class.isAssignableFrom((Class<?>) ((ParameterizedType) genericType).getActualTypeArguments()[0]);
    }

    @Override
    public Collection<Individual> readFrom(Class<Collection<Individual>> type, Type genericType, Annotation[] annotations, MediaType mediaType, MultivaluedMap<String, String> httpHeaders, InputStream entityStream) throws IOException, WebApplicationException {
        // The element class is registered; readFromString passes a null type, so nothing is
        // registered with the class finder on that path.
        if (type != null) {
            // The cast is valid on the JAX-RS path because isReadable already required a
            // ParameterizedType with one Class argument.
            getDeserializer().getIndividualClassFinder().addKnownClass((Class<?>) ((ParameterizedType) genericType).getActualTypeArguments()[0]);
        }
        // The whole body is parsed into a tree before any individuals are built.
        JsonNode tree = mapper.readTree(entityStream);
        if (tree.isArray()) {
            throw new RuntimeException("XXX NYI");
        } else {
            // An object root is read as a graph with no enclosing context; the raw Collection cast
            // retypes the result unchecked to the requested element type.
            return (Collection<Individual>) (Collection) getDeserializer().readGraphFrom(tree, null);
        }
    }

    public Collection<Individual> readFromString(String content) {
        try {
            // The string is encoded as UTF-8 bytes; an IOException from reading is rethrown
            // unchecked.
            return readFrom(null, null, null, null, null, new ByteArrayInputStream(content.getBytes("UTF8")));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
