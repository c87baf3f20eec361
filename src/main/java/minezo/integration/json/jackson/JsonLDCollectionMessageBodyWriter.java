/*
 * Serializes a collection of individuals as one JSON-LD @graph document for JAX-RS responses.
 * Namespace abbreviations set through the setters become the root context: they are declared in
 * the output's @context and used to shorten IRIs. Each write builds a new generator, a root
 * JsonLDContext over the shared abbreviation map and an empty visited set, then delegates to the
 * serializer's writeToAsGraph. The abbreviations, printer and serializer settings persist across
 * writes.
 */
package minezo.integration.json.jackson;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.PrettyPrinter;
import com.fasterxml.jackson.core.util.DefaultPrettyPrinter;
import com.fasterxml.jackson.core.util.Instantiatable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

import minezo.integration.DynamicObjectIndividual;
import minezo.rdf.XsdLiteralNativeTypeTranslator;

@Provider
@Produces("application/json")
public class JsonLDCollectionMessageBodyWriter implements MessageBodyWriter<Collection<DynamicObjectIndividual>> {

    Map<String, String> abbrevs = new HashMap<>();
    private PrettyPrinter prettyPrinter = new DefaultPrettyPrinter();
    /**
     * Shared serializer; setOutputNulls and setXsdLiteralNativeTypeTranslator configure it for
     * every later write.
     */
    DynamicObjectIndividualJsonLDSerializer serializer = new DynamicObjectIndividualJsonLDSerializer();

    public void setNamespaceAbbreviations(Map<String, String> abbreviations) {
        // Entries are merged into the existing map; a namespace already present takes the new
        // prefix.
        abbrevs.putAll(abbreviations);
    }

    public void setNamespaceAbbreviation(String namespace, String abbreviation) {
        abbrevs.put(namespace, abbreviation);
    }

    public void setPrettyPrinter(PrettyPrinter prettyPrinter) {
        this.prettyPrinter = prettyPrinter;
    }
    
    public void setOutputNulls(boolean outputNulls) {
        serializer.setOutputNulls(outputNulls);
    }

    public void setXsdLiteralNativeTypeTranslator(XsdLiteralNativeTypeTranslator xsdLiteralNativeTypeTranslator) {
        serializer.setXsdLiteralNativeTypeTranslator(xsdLiteralNativeTypeTranslator);
    }

    @Override
    public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        // Same test as the reader: a JSON-compatible media type and a Collection of one concrete
        // DynamicObjectIndividual subclass.
        return mediaType.isCompatible(MediaType.APPLICATION_JSON_TYPE)
                && Collection.class.isAssignableFrom(type)
                && genericType instanceof ParameterizedType
                && ((ParameterizedType) genericType).getActualTypeArguments().length == 1
                && ((ParameterizedType) genericType).getActualTypeArguments()[0] instanceof Class
                && DynamicObjectIndividual.class.isAssignableFrom((Class<?>) ((ParameterizedType) genericType).getActualTypeArguments()[0]);
    }

    @Override
    public long getSize(Collection<DynamicObjectIndividual> t, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        // -1 leaves the length to the runtime, since the JSON is streamed.
        return -1;
    }

    @Override
    public void writeTo(Collection<DynamicObjectIndividual> t, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType, MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream) throws IOException, WebApplicationException {
        writeTo(t, entityStream);
    }

    public void writeTo(Collection<DynamicObjectIndividual> t, OutputStream entityStream) throws IOException, WebApplicationException {
        JsonFactory jsonFactory = new JsonFactory();
        // The generator writes UTF-8 straight to the entity stream and is never closed, so the
        // stream stays open for the container.
        JsonGenerator g = jsonFactory.createGenerator(entityStream);
        // A stateful printer such as DefaultPrettyPrinter is copied per call, so concurrent writes
        // do not share its nesting depth.
        g.setPrettyPrinter(prettyPrinter instanceof Instantiatable
                ? ((Instantiatable<PrettyPrinter>) prettyPrinter).createInstance() : prettyPrinter);
        // A fresh visited set per write means each write emits every individual in full at least
        // once.
        serializer.writeToAsGraph(g, new JsonLDContext(abbrevs), new HashSet<>(), t);
        // Flushing pushes the generator's buffered output to the stream; without it the response
        // could be truncated.
        g.flush();
    }

    public String writeToString(Collection<DynamicObjectIndividual> t) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            writeTo(t, out);
            // Decoded as UTF-8, matching the encoding the generator wrote.
            return out.toString("UTF8");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
