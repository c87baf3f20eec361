/*
 * Serializes a DynamicObjectIndividual as JSON-LD for a JAX-RS container or for direct callers.
 * Setters collect namespace abbreviations, the pretty printer and serializer options. Each writeTo
 * builds a fresh generator on the target stream, a JsonLDContext from the current abbreviations
 * and a new empty set, then lets the serializer write the object and flushes. Settings therefore
 * apply to every write made after they are set. writeToString runs the same path into memory and
 * decodes the bytes as UTF-8.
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
import java.lang.reflect.Type;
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
@Produces(MediaType.APPLICATION_JSON)
public class JsonLDMessageBodyWriter
				implements MessageBodyWriter<DynamicObjectIndividual> {
    /**
     * Maps each namespace to its abbreviation. Setters only add to this map. Setting the same
     * namespace again replaces its earlier abbreviation, and nothing is ever removed.
     */
    Map<String, String> abbrevs = new HashMap<String, String>();
    private PrettyPrinter prettyPrinter = new DefaultPrettyPrinter();
    /**
     * This one serializer holds the options from setOutputNulls and
     * setXsdLiteralNativeTypeTranslator for all writes.
     */
    DynamicObjectIndividualJsonLDSerializer serializer =
        new DynamicObjectIndividualJsonLDSerializer();

    /**
     * The given map must already be keyed by namespace with the abbreviation as value, which is
     * the reverse of setNamespaceAbbreviation's argument order.
     */
    public void setNamespaceAbbreviations(Map<String, String> abbrevs) {
        this.abbrevs.putAll(abbrevs);
    }
    public void setNamespaceAbbreviation(String abbrev, String namespace) {
        this.abbrevs.put(namespace, abbrev);
    }
    /**
     * A printer that is not Instantiatable is used as it is by every write, so it is shared
     * between calls.
     */
    public void setPrettyPrinter(PrettyPrinter prettyPrinter) {
    	this.prettyPrinter = prettyPrinter;
    }
	public void setOutputNulls(boolean on) {
		serializer.setOutputNulls(on);
	}
	public void setXsdLiteralNativeTypeTranslator(XsdLiteralNativeTypeTranslator translator) {
	    serializer.setXsdLiteralNativeTypeTranslator(translator);
	}
	@SuppressWarnings("rawtypes")
    @Override
	public boolean isWriteable(Class<?> type, Type genericType,
			Annotation[] annotations, MediaType mediaType) {
		return 	mediaType.isCompatible( MediaType.APPLICATION_JSON_TYPE )
			&&	DynamicObjectIndividual.class.isAssignableFrom(type);
	}

    @Override
	public void writeTo(DynamicObjectIndividual o, Class<?> type,
			Type genericType, Annotation[] annotations, MediaType mediaType,
			MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream)
			throws IOException, WebApplicationException {
    	writeTo(o, entityStream);
	}

    public void writeTo(DynamicObjectIndividual o, OutputStream entityStream)
			throws IOException, WebApplicationException {
    	JsonFactory factory = new JsonFactory();
    	// Jackson's generator encodes UTF-8 by default, which writeToString relies on when it
    	// decodes the bytes.
    	JsonGenerator generator = factory.createGenerator(entityStream);
    	// A stateful printer such as DefaultPrettyPrinter is copied per call, so concurrent writes
    	// do not share its nesting depth.
    	generator.setPrettyPrinter(prettyPrinter instanceof Instantiatable
    			? ((Instantiatable<PrettyPrinter>) prettyPrinter).createInstance() : prettyPrinter);
        // A new context and set for each call keep one write's state out of the next.
        serializer.writeTo(generator, new JsonLDContext(abbrevs), new HashSet<>(), o);
        // Flushing pushes buffered output to the stream without closing it, so the stream stays
        // open for its owner.
        generator.flush();
	}

    public String writeToString(DynamicObjectIndividual o) {
    	try {
    	    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    		writeTo(o, bos);
			return bos.toString("UTF8");
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
    }

	@Override
	public long getSize(DynamicObjectIndividual o, Class<?> type, Type genericType,
			Annotation[] annotations, MediaType mediaType) {
		// Returning -1 tells the JAX-RS runtime that the size is not known in advance.
		return -1;
	}
}
