/*
 * Holds a chain of JSON-LD contexts, each with its own prefix map, property-type map and a parent
 * link. Writing uses abbreviate, addPropertyTypeUp and writeContext; reading uses readContext,
 * expand, addPropertyTypeLocal and getPropertyType. Prefixes from the whole chain are merged
 * lazily and cached on first lookup, so a context's abbreviations should be complete before
 * abbreviate or expand is first called on it.
 */
package minezo.integration.json.jackson;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

class JsonLDContext {

    /**
     * Null for a root context; lookups and type registration climb this link.
     */
    JsonLDContext parent;
    /**
     * On the writing side keys are namespace IRIs and values are prefixes; readContext fills the
     * map prefix-to-IRI, which is the direction expand looks up.
     */
    Map<String, String> abbreviations = new HashMap<>();
    /**
     * For a root context this is the same map as abbreviations. For a child it is a copy, so
     * entries added to a parent after the first lookup are not seen.
     */
    Map<String, String> aggregatedAbbreviations; // Including parents, for expansions
    /**
     * Property IRI mapped to datatype IRI, holding only types registered on this level.
     */
    Map<String, String> propertiesTypes = new HashMap<>();

    /**
     * The given map is used as-is, not copied.
     */
    public JsonLDContext(Map<String, String> abbreviations) {
        this.abbreviations = abbreviations;
    }

    /**
     * A child starts with the empty maps from the field initializers.
     */
    public JsonLDContext(JsonLDContext parent) {
        this.parent = parent;
    }

    /* Returns whether the current property is compatible with the type
     * Registers the property type when possible */
    boolean addPropertyTypeUp(String property, String type) {
        // A null type is never compatible. A type already held locally must match exactly. An
        // inherited type that differs is shadowed locally and accepted. A type unknown at every
        // level is registered at the root. Example: root holds p→int and a child sees double, so
        // the child records double and returns true; a later int in that child mismatches the
        // local double and returns false.
        if (type != null) {
            String localType = getLocalPropertyType(property);
            String knownType = null;
            if (localType != null) {
                if (type.equals(localType)) {
                    return true;
                } else {
                    return false;
                }
            } else {
                knownType = getPropertyType(property);
                if (knownType != null) {
                    if (type.equals(knownType)) {
                        return true;
                    } else {
                        propertiesTypes.put(property, type);
                        return true;
                    }
                } else { // Type unknown at any level
                    setPropertyTypeOnTop(property, type);
                    return true;
                }
            }
        } else {
            return false;
        }
    }

    void setPropertyTypeOnTop(String property, String type) {
        // Climbs to the root, so a first-seen type is declared once in the outermost @context.
        if (parent != null) {
            parent.setPropertyTypeOnTop(property, type);
        } else {
            propertiesTypes.put(property, type);
        }
    }

    String getLocalPropertyType(String property) {
        if (propertiesTypes.containsKey(property)) {
            return propertiesTypes.get(property);
        } else {
            return null;
        }
    }

    /* Returns whether the current property is compatible with the type
     * Registers the property type if it is not known yet */
    boolean addPropertyTypeLocal(String property, String type) {
        // First registration wins; a later differing type is reported incompatible but does not
        // replace it.
        if (type != null) {
            if (propertiesTypes.containsKey(property)) {
                return type.equals(propertiesTypes.get(property));
            } else {
                propertiesTypes.put(property, type);
                return true;
            }
        } else {
            return false;
        }
    }

    String getPropertyType(String property) {
        // Both the property and its stored type are expanded against this context's prefixes; the
        // already expanded name is passed to the parent.
        String longForm = expand(property);
        if (propertiesTypes.containsKey(longForm)) {
            return expand(propertiesTypes.get(longForm));
        } else if (parent != null) {
            return parent.getPropertyType(longForm);
        } else {
            return null;
        }
    }

    private Map<String, String> getAggregatedAbbreviations() {
        if (aggregatedAbbreviations == null) {
            if (parent != null) {
                // A child's own entries override the parent's entries for the same key in the
                // merged copy.
                if (abbreviations == null) {
                    aggregatedAbbreviations = parent.getAggregatedAbbreviations();
                } else {
                    aggregatedAbbreviations = new HashMap<String, String>(parent.getAggregatedAbbreviations());
                    aggregatedAbbreviations.putAll(abbreviations);
                }
            } else {
                aggregatedAbbreviations = abbreviations;
            }
        }
        return aggregatedAbbreviations;
    }

    /**
     * Given an IRI, returns the shortest abbreviation available or the original
     * IRI
     */
    String abbreviate(String iri) {
        String result = iri;
        for (Map.Entry<String, String> m : getAggregatedAbbreviations().entrySet()) {
            if (iri.startsWith(m.getKey())) {
                String propAbbr = iri.substring(m.getKey().length());
                if (propAbbr.equals("")) {
                    // Exactly same IRI
                    propAbbr = m.getValue();
                } else {
                    if (!m.getValue().equals("")) {
                        propAbbr = m.getValue() + ":" + propAbbr;
                    }
                }
                if (propAbbr.length() < result.length()) {
                    result = propAbbr;
                }
            }
        }
        return result;
    }

    /**
     * Expands the source string if it can find a matching prefix in this
     * context. If there is none, the original string is returned.
     */
    String expand(String source) {
        if (source != null) {
            Map<String, String> abbrevMap = getAggregatedAbbreviations();
            if (abbrevMap.containsKey(source)) {
                return abbrevMap.get(source);
            } else if (source.contains(":")) {
                int i = source.indexOf(':');
                String prefix = source.substring(0, i);
                if (abbrevMap.containsKey(prefix)) {
                    return abbrevMap.get(prefix) + source.substring(i + 1);
                } else {
                    return source;
                }
            } else {
                if (abbrevMap.containsKey("")) {
                    return abbrevMap.get("") + source;
                } else {
                    return source;
                }
            }
        } else {
            return null;
        }
    }

    /**
     * Output the context for jgen, based on the abbreviations and property types
     */
    void writeContext(JsonGenerator jgen) throws IOException {
        // Only this level's maps are written; a context with neither adds no @context member.
        if (!abbreviations.isEmpty() || !propertiesTypes.isEmpty()) {
            jgen.writeFieldName("@context");
            jgen.writeStartObject();
            for (String value : abbreviations.keySet()) {
                // An empty prefix is declared as @vocab rather than as a term.
                if (abbreviations.get(value).equals("")) {
                    jgen.writeStringField("@vocab", value);
                } else {
                    jgen.writeStringField(abbreviations.get(value), value);
                }
            }
            for (String property : propertiesTypes.keySet()) {
                // Each property type becomes a term definition whose name and @type are
                // abbreviated through the whole chain.
                jgen.writeFieldName(abbreviate(property));
                jgen.writeStartObject();
                jgen.writeStringField("@type", abbreviate(propertiesTypes.get(property)));
                jgen.writeEndObject();
            }
            jgen.writeEndObject();
        }
    }

    /**
     * Extracts the namespace abbreviation mappings and property types from the "@context" object.
     */
    static JsonLDContext readContext(JsonLDContext context, JsonNode rootNode) {
        // The result is a child of the given context, or a root when null is passed.
        JsonLDContext jsonLDContext = new JsonLDContext(context);
        JsonNode contextNode = rootNode.get("@context");
        if (contextNode != null) {
            // Object-valued terms are deferred until after the loop so that every prefix in this
            // @context is known before terms and types are expanded; expanding earlier would also
            // cache an incomplete merged map.
            Collection<String> possiblePropertyTypes = new HashSet<>();
            Iterator<String> fieldNames = contextNode.fieldNames();
            while (fieldNames.hasNext()) {
                String key = fieldNames.next();
                if (key.equals("@vocab")) {
                    // @vocab is stored under the empty key, which expand uses for bare terms.
                    jsonLDContext.abbreviations.put("", contextNode.get(key).textValue());
                } else if (contextNode.get(key).isObject()) {
                    possiblePropertyTypes.add(key);
                } else if (contextNode.get(key).isTextual()) {
                    jsonLDContext.abbreviations.put(key, contextNode.get(key).textValue());
                }
            }
            for (String term : possiblePropertyTypes) {
                if (contextNode.get(term).get("@type") != null) {
                    // The property name and its type are both stored in expanded form, so they
                    // match the full IRIs that getPropertyType looks up.
                    jsonLDContext.addPropertyTypeLocal(jsonLDContext.expand(term), jsonLDContext.expand(contextNode.get(term).get("@type").textValue()));
                }
            }
        }
        return jsonLDContext;
    }
}
