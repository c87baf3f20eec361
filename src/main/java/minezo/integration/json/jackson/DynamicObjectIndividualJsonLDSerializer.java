/*
 * Writes DynamicObjectIndividual objects as JSON-LD through a Jackson generator. Both serialize
 * and writeToAsGraph feed writeTo. writeTo emits an @id, and on an object's first visit also its
 * @type array and each field through writeValue. writeValue chooses the output form from the
 * value's Java type and recurses into writeTo for nested individuals and classes, giving each
 * nested object a child JsonLDContext. The written set is shared by the whole call tree, so an
 * instance reached again is emitted only as an @id reference. Property datatypes are recorded in
 * the context chain: a consistently typed property gets bare values with its type declared once in
 * @context, while a conflicting value becomes an {"@value","@type"} object.
 */
package minezo.integration.json.jackson;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import minezo.annotations.SourceURI;
import minezo.integration.DynamicObjectIndividual;
import minezo.rdf.PlainLiteral;
import minezo.rdf.RdfLiteral;
import minezo.rdf.TypedLiteral;
import minezo.rdf.XsdLiteralNativeTypeTranslator;

public class DynamicObjectIndividualJsonLDSerializer extends JsonSerializer<DynamicObjectIndividual> {

    /**
     * When false, a field whose value is null is skipped entirely, field name included, instead of
     * being written as JSON null.
     */
    private boolean outputNulls = true;
    /**
     * Supplies the XSD type IRI for a Java class and the lexical form of a native value; used by
     * xsdFromClass and by the Date and fallback branches of writeValue.
     */
    private XsdLiteralNativeTypeTranslator xsdLiteralNativeTypeTranslator = XsdLiteralNativeTypeTranslator.DefaultXsdLiteralNativeTypeTranslator.defaultXsdLiteralNativeTypeTranslator;
    
    public void setOutputNulls(boolean outputNulls) {
        this.outputNulls = outputNulls;
    }
    
    public void setXsdLiteralNativeTypeTranslator(XsdLiteralNativeTypeTranslator xsdLiteralNativeTypeTranslator) {
        this.xsdLiteralNativeTypeTranslator = xsdLiteralNativeTypeTranslator;
    }

    @Override
    public void serialize(DynamicObjectIndividual value, JsonGenerator jgen, SerializerProvider provider) throws IOException, JsonProcessingException {
        // Each call starts with an empty abbreviation map and an empty visited set, so no prefixes
        // are declared and nothing is deduplicated across separate serialize calls.
        writeTo(jgen, new JsonLDContext(new HashMap<>()), new HashSet<>(), value);
    }

    /**
     * Key for the visited set, built from the id plus the identity hash: id "x" with identity hash
     * 123 gives "x123". Two distinct objects sharing an id are therefore both written in full,
     * while the same instance reached twice is written once.
     */
    protected String individualUniqueId(DynamicObjectIndividual toWrite) {
        return toWrite.getId() + System.identityHashCode(toWrite);
    }

    void writeToAsGraph(JsonGenerator jgen, JsonLDContext context, Set<String> written, Collection<DynamicObjectIndividual> values) throws IOException {
        jgen.writeStartObject();
        jgen.writeFieldName("@graph");
        jgen.writeStartArray();
        for (DynamicObjectIndividual toWrite : values) {
            // A child context per member keeps type overrides local to that member, while still
            // letting new types be registered at the root.
            writeTo(jgen, new JsonLDContext(context), written, toWrite);
        }
        jgen.writeEndArray();
        context.writeContext(jgen);
        jgen.writeEndObject();
    }

    void writeTo(JsonGenerator jgen, JsonLDContext context, Set<String> written, Object toWriteObject) throws IOException {
        jgen.writeStartObject();
        if (toWriteObject instanceof DynamicObjectIndividual) {
            DynamicObjectIndividual toWrite = (DynamicObjectIndividual) toWriteObject;
            // @id is written even for an already visited instance, so repeats become references of
            // the form {"@id": ...}.
            jgen.writeStringField("@id", context.abbreviate(toWrite.getId()));
            // The instance is marked before its fields are written, so a cycle leading back to it
            // yields only a reference instead of unbounded recursion.
            if (!written.contains(individualUniqueId(toWrite))) {
                written.add(individualUniqueId(toWrite));
                Collection<String> membership = toWrite.getMembership();
                if (membership != null && !membership.isEmpty()) {
                    jgen.writeFieldName("@type");
                    jgen.writeStartArray();
                    for (String mem : membership) {
                        // filterMembership is a hook that can drop individual types; by default it
                        // keeps all of them.
                        if (!this.filterMembership(toWrite.getId(), mem)) {
                            jgen.writeString(context.abbreviate(mem));
                        }
                    }
                    jgen.writeEndArray();
                }
                for (String prop : toWrite.getFields()) {
                    if (!this.filterProperty(toWrite.getId(), prop)) {
                        String propAbbr = context.abbreviate(prop);
                        Object value = toWrite.getField(prop);
                        // A null value falls through to writeValue, which writes JSON null, only
                        // when outputNulls is true.
                        if (value == null && !outputNulls) {
                            continue;
                        }
                        jgen.writeFieldName(propAbbr);
                        // Type bookkeeping in the context is keyed on the full property IRI prop;
                        // the abbreviation is only written as the field name.
                        writeValue(jgen, context, written, prop, propAbbr, value);
                    }
                }
            }
        } else if (toWriteObject instanceof Class) {
            Class<?> clazz = (Class<?>) toWriteObject;
            String sourceUri = null;
            // A Class value is identified by its SourceURI annotation, or else by its XSD type
            // from the translator; if neither yields an IRI, the object is written with no @id.
            if (clazz.getAnnotation(SourceURI.class) != null) {
                sourceUri = clazz.getAnnotation(SourceURI.class).value();
            } else {
                sourceUri = xsdFromClass(clazz);
            }
            if (sourceUri != null) {
                jgen.writeStringField("@id", context.abbreviate(sourceUri));
            }
        }
        // Only this context's own abbreviations and property types are written, so nested objects
        // declare just the overrides registered on their child context.
        context.writeContext(jgen);
        jgen.writeEndObject();
    }

    String xsdFromClass(Class<?> clazz) {
        return xsdLiteralNativeTypeTranslator.getXsdTypeForClass(clazz);
    }

    /**
     * Strings and booleans are written bare without registering a type. Each typed branch asks
     * addPropertyTypeUp whether the property's known type matches: if it does, the bare value is
     * written; otherwise a typed-literal object is written.
     */
    void writeValue(JsonGenerator jgen, JsonLDContext context, Set<String> written, String prop, String propAbbr, Object value) throws IOException {
        if (value == null) {
            jgen.writeNull();
        } else if (value instanceof String) {
            jgen.writeString((String) value);
        } else if (value instanceof Boolean) {
            jgen.writeBoolean((Boolean) value);
        } else if (value instanceof Integer) {
            if (context.addPropertyTypeUp(prop, xsdFromClass(Integer.class))) {
                jgen.writeNumber(((Integer) value).intValue());
            } else {
                writeTypedLiteral(jgen, context, value.toString(), xsdFromClass(Integer.class));
            }
        } else if (value instanceof BigInteger) {
            if (context.addPropertyTypeUp(prop, xsdFromClass(BigInteger.class))) {
                jgen.writeNumber((BigInteger) value);
            } else {
                writeTypedLiteral(jgen, context, value.toString(), xsdFromClass(BigInteger.class));
            }
        } else if (value instanceof Float) {
            if (context.addPropertyTypeUp(prop, xsdFromClass(Float.class))) {
                jgen.writeNumber(((Float) value).floatValue());
            } else {
                writeTypedLiteral(jgen, context, value.toString(), xsdFromClass(Float.class));
            }
        } else if (value instanceof Double) {
            if (context.addPropertyTypeUp(prop, xsdFromClass(Double.class))) {
                jgen.writeNumber(((Double) value).doubleValue());
            } else {
                writeTypedLiteral(jgen, context, value.toString(), xsdFromClass(Double.class));
            }
        } else if (value instanceof BigDecimal) {
            if (context.addPropertyTypeUp(prop, xsdFromClass(BigDecimal.class))) {
                // toPlainString avoids exponent notation, so 1E+3 is written as 1000.
                jgen.writeNumber(((BigDecimal) value).toPlainString());
            } else {
                writeTypedLiteral(jgen, context, ((BigDecimal) value).toPlainString(), xsdFromClass(BigDecimal.class));
            }
        } else if (value instanceof Long) {
            if (context.addPropertyTypeUp(prop, xsdFromClass(Long.class))) {
                jgen.writeNumber(((Long) value).longValue());
            } else {
                writeTypedLiteral(jgen, context, value.toString(), xsdFromClass(Long.class));
            }
        } else if (value instanceof Date) {
            if (context.addPropertyTypeUp(prop, xsdFromClass(Date.class))) {
                // The bare form uses the writeDate pattern, while the typed-literal form below
                // uses the translator's lexical conversion.
                writeDate(jgen, ((Date) value));
            } else {
                writeTypedLiteral(jgen, context, xsdLiteralNativeTypeTranslator.nativeToXsdLiteral(value, xsdFromClass(Date.class)), xsdFromClass(Date.class));
            }
        } else if (value instanceof RdfLiteral) {
            // A PlainLiteral never registers a type. A TypedLiteral whose type matches the
            // property is written as a bare string and relies on @context to carry the type.
            if (value instanceof PlainLiteral) {
                writePlainLiteral(jgen, context, ((RdfLiteral) value).getValue(), ((PlainLiteral) value).getLanguage());
            }
            if (value instanceof TypedLiteral) {
                if (context.addPropertyTypeUp(prop, ((TypedLiteral) value).getType())) {
                    jgen.writeString(((RdfLiteral) value).getValue());
                } else {
                    writeTypedLiteral(jgen, context, ((RdfLiteral) value).getValue(), ((TypedLiteral) value).getType());
                }
            }
        } else if (value instanceof DynamicObjectIndividual) {
            // A nested individual is written inline under a child context; if it was already
            // written, only its @id appears.
            writeTo(jgen, new JsonLDContext(context), written, value);
        } else if (value instanceof Class) {
            writeTo(jgen, new JsonLDContext(context), written, value);
        } else if (value instanceof Collection) {
            // Each member is dispatched with the same prop, so members share one type
            // registration. Against a type held locally by the context, a member of a differing
            // type becomes a typed literal.
            jgen.writeStartArray();
            Collection col = (Collection) value;
            if (!col.isEmpty()) {
                for (Object member : col) {
                    writeValue(jgen, context, written, prop, propAbbr, member);
                }
            }
            jgen.writeEndArray();
        } else {
            // Fallback: classes known to the translator become XSD literals under the same type
            // rules; any other value, or one with no lexical form, is written through toString.
            String xsd = xsdLiteralNativeTypeTranslator.getXsdTypeForClass(value.getClass());
            if (xsd != null) {
                String literal = xsdLiteralNativeTypeTranslator.nativeToXsdLiteral(value, xsd);
                if (literal != null) {
                    if (context.addPropertyTypeUp(prop, xsd)) {
                        jgen.writeString(literal);
                    } else {
                        writeTypedLiteral(jgen, context, literal, xsd);
                    }
                } else {
                    writeOtherType(jgen, value);            
                }
            } else {
                writeOtherType(jgen, value);
            }
        }
    }

    private void writeTypedLiteral(JsonGenerator jgen, JsonLDContext context, String value, String type) throws IOException {
        jgen.writeStartObject();
        jgen.writeStringField("@value", value);
        if (type != null) {
            jgen.writeStringField("@type", context.abbreviate(type));
        }
        jgen.writeEndObject();
    }

    private void writePlainLiteral(JsonGenerator jgen, JsonLDContext context, String value, String language) throws IOException {
        if (language != null) {
            jgen.writeStartObject();
            jgen.writeStringField("@value", value);
            jgen.writeStringField("@language", language);
            jgen.writeEndObject();
        } else {
            jgen.writeString(value);
        }
    }

    protected void writeDate(JsonGenerator jgen, Date date) throws IOException {
        // A new SimpleDateFormat is created per call because instances of that class are not
        // thread-safe; it formats in the JVM's default time zone.
        jgen.writeString(new SimpleDateFormat(XsdLiteralNativeTypeTranslator.DefaultXsdLiteralNativeTypeTranslator.DATE_TIME_PATTERN).format(date));
    }

    protected void writeOtherType(JsonGenerator jgen, Object value) throws IOException {
        jgen.writeString(value.toString());
    }

    /**
     * filterMembership and filterProperty are overridable hooks; returning true suppresses that
     * type or property for the given individual id.
     */
    protected boolean filterMembership(String id, String mem) {
        return false;
    }

    protected boolean filterProperty(String id, String prop) {
        return false;
    }
}
