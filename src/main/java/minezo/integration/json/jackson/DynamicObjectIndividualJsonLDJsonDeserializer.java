/*
 * Turns Jackson JSON-LD trees into graphs of DynamicObjectIndividual. The public readFrom and
 * readGraphFrom methods start each read with a fresh map of instances by id and a Context trail.
 * They call the recursive readFrom, which resolves @id and @type, builds or reuses an object, and
 * fills each property through typedValue. typedValue in turn recurses into arrays, value objects
 * and nested nodes. Objects come from the IndividualClassFinder by type membership, else from
 * DefaultDynamicObjectIndividual. After reading, DefaultDynamicObjectIndividual.normalize merges
 * instances sharing an id. The finder, translator and flag are instance state shared by every
 * call, and createContextual returns this same instance.
 */
package minezo.integration.json.jackson;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.BeanProperty;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.deser.ContextualDeserializer;
import com.fasterxml.jackson.databind.jsontype.TypeDeserializer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import minezo.integration.DefaultDynamicObjectIndividual;
import minezo.integration.DynamicObjectIndividual;
import minezo.integration.IndividualClassFinder;
import minezo.rdf.PlainLiteral;
import minezo.rdf.TypedLiteral;
import minezo.rdf.XsdLiteralNativeTypeTranslator;

public class DynamicObjectIndividualJsonLDJsonDeserializer  
	extends JsonDeserializer<DynamicObjectIndividual> implements ContextualDeserializer
{
	/**
	 * An individual returned here is used in place of building one, and the node's properties are
	 * then written into it.
	 */
	public static interface DynamicIndividualCache
	{
		DynamicObjectIndividual getCachedIndividual(String id);
	}

	@Override
	public DynamicObjectIndividual deserialize(JsonParser parser, DeserializationContext ctxt) 
			throws IOException, JsonProcessingException
	{
		// The whole value is read into a tree before any individual is built.
		return readFrom(parser.getCodec().readTree(parser));
	}

	/**
	 * A trail of node ids and the property being followed, used only in exception messages;
	 * addLayer ignores its node argument.
	 */
	static class Context
	{
		static class ContextLayer
		{
			@Override
			public String toString()
			{
				if(transition != null) return id + "[" + transition + "]";
				return id;
			}

			String id;
			String transition;
		}

		LinkedList<ContextLayer> layers = new LinkedList<>();

		public Context()
		{
			
		}
		
		public void addLayer(JsonNode node)
		{
			layers.add(new ContextLayer());
		}
		
		public String toString()
		{
			String ret = "<empty>";
			for(ContextLayer layer: layers) ret += " -> " + layer.toString();
			return ret;
		}

		public void setLayerTransition(String expandedKey)
		{
			if(layers.getLast() != null) layers.getLast().transition = expandedKey;
		}

		public void popLayer() 
		{
			layers.removeLast();
		}

		public void setLayerId(String expandedId) 
		{
			if(layers.getLast() != null) layers.getLast().id = expandedId;
		}
	}

	/**
	 * When true, an untyped node whose id names a known concept class or a supported XSD type
	 * yields that Class object instead of an individual.
	 */
	boolean translateToClassTypes = false;
	IndividualClassFinder individualClassFinder = new IndividualClassFinder();
	private XsdLiteralNativeTypeTranslator xsdLiteralNativeTypeTranslator = 
			XsdLiteralNativeTypeTranslator.DefaultXsdLiteralNativeTypeTranslator.
				defaultXsdLiteralNativeTypeTranslator;

	public boolean getTranslateToClassTypes()
	{
		return translateToClassTypes;
	}

	public void setTranslateToClassTypes(boolean translateToClassTypes)
	{
		this.translateToClassTypes = translateToClassTypes;
	}

	public void setIndividualClassFinder(IndividualClassFinder individualClassFinder)
	{
		this.individualClassFinder = individualClassFinder;
	}

	public IndividualClassFinder getIndividualClassFinder()
	{
		return individualClassFinder;
	}

	public void setXsdLiteralNativeTypeTranslator(XsdLiteralNativeTypeTranslator xsdLiteralNativeTypeTranslator)
	{
		this.xsdLiteralNativeTypeTranslator = xsdLiteralNativeTypeTranslator;
	}

	@Override
	public Object deserializeWithType(JsonParser p, DeserializationContext ctxt,
			TypeDeserializer typeDeserializer) throws IOException 
	{
		return super.deserializeWithType(p, ctxt, typeDeserializer);
	}

	public DynamicObjectIndividual readFrom(JsonNode node)
	{
		return readFrom(node, null);
	}

	/**
	 * The local map only tracks instances during reading; normalize then walks the finished graph
	 * from the root again.
	 */
	public DynamicObjectIndividual readFrom(JsonNode node, DynamicIndividualCache cache)
	{
		Map<String, Collection<DynamicObjectIndividual>> duplicates = new HashMap<>();

		DynamicObjectIndividual root = 
				(DynamicObjectIndividual) readFrom(new Context(), null, duplicates, cache, node);
		DefaultDynamicObjectIndividual.normalize(root);
		return root;
	}
	
	public Collection<DynamicObjectIndividual> readGraphFrom(JsonNode node, DynamicIndividualCache cache)
	{
		Map<String, Collection<DynamicObjectIndividual>> duplicates = new HashMap<>();
		Collection<DynamicObjectIndividual> ret = new LinkedList<>();
		
		Context context = new Context();
		
		if(node != null)
		{
			context.addLayer(node);
			JsonLDContext contextNode = JsonLDContext.readContext(null, node);
		
			JsonNode graphNode = node.get("@graph");
				
			if(graphNode != null && graphNode.isArray()) 
				for(Iterator<JsonNode> iter = graphNode.elements(); iter.hasNext();)
					ret.add((DynamicObjectIndividual) readFrom(context, contextNode, duplicates, cache, iter.next()));
		}
		
		DefaultDynamicObjectIndividual.normalize(ret);
		
		return ret;
	}

	/**
	 * The finder is only asked when there are types. The id is set afterwards on any individual,
	 * so a fallback instance loses its random URN.
	 */
	protected Object constructObject(String id, Set<String> membership)
	{
		Object ret = null;
		if(membership != null && !membership.isEmpty())
			ret = individualClassFinder.constructMostSpecificIndividual(id, membership);
		if(ret == null) ret = constructUnknownObject(id, membership);
		if(ret instanceof DynamicObjectIndividual) ((DynamicObjectIndividual) ret).setId(id);
		return ret;
	}

	/**
	 * The lookup uses the node's own id, not its types, so this applies to nodes that describe a
	 * class or datatype.
	 */
	protected Object constructUnknownObject(String id, Set<String> membership)
	{
		if(getTranslateToClassTypes())
		{
			Class<?> conceptClass = individualClassFinder.getClassForConcept(id, false);
			if(conceptClass != null) return conceptClass;
			else 
			{
				if(id.startsWith(XsdLiteralNativeTypeTranslator.DefaultXsdLiteralNativeTypeTranslator.XSD) && 
						xsdLiteralNativeTypeTranslator.getClassForXsdType(id) != null)
					return xsdLiteralNativeTypeTranslator.getClassForXsdType(id);
			}
		}
		return new DefaultDynamicObjectIndividual();
	}

	/**
	 * Conversion errors are rethrown with the context trail. A null result keeps the lexical text
	 * and type in an anonymous TypedLiteral.
	 */
	protected Object getTypedObjectFromNode(final Context context, final JsonNode node, final String xsdType)
	{
		Object ret = null;
		try
		{
			ret = xsdLiteralNativeTypeTranslator.xsdLiteralToNative(node.asText(), xsdType);
		}
		catch(Exception e)
		{
			throw new RuntimeException(node.asText() + ": " + context.toString(), e);
		}

		if(ret != null) return ret;
		final String lex = node.asText();

		return new TypedLiteral()
			{
				@Override
				public String getType() {return xsdType;}
				public String getValue() {return lex;}
				@Override
				public String toString() {return lex;}
			};
	}

	/**
	 * Hook: a subclass returns true to drop a type from membership; by default every type is kept.
	 */
	protected boolean filterMembership(String id, String type)
	{
		return false;
	}

	/**
	 * Hook: a subclass returns true to skip a property; by default every property is kept.
	 */
	protected boolean filterProperty(String id, String property)
	{
		return false;
	}
	
	@SuppressWarnings("unchecked")
	Object readFrom(Context context, JsonLDContext contextNode, 
			Map<String, Collection<DynamicObjectIndividual>> duplicates, DynamicIndividualCache cache, JsonNode node)
	{
		if(node == null) throw new RuntimeException("Null node encountered (" + context.toString() + ")");
		context.addLayer(node);
		
		contextNode = JsonLDContext.readContext(contextNode, node);
		JsonNode idNode = node.get("@id");

		if(idNode == null) throw new RuntimeException("Expecting @id on " + node + " (" + context.toString() + ")");
		final String id = contextNode.expand(idNode.asText());
		
		context.setLayerId(id);
		Object ret;
		Set<String> membership = null;

		if(node.get("@type") != null) // Get object membership
		{
			membership = new HashSet<>();
			// A single string @type counts as an array of that one type.
			JsonNode typeNode = node.get("@type");
			for(Iterator<JsonNode> elements = typeNode.isArray() ? typeNode.elements() : 
					Collections.singleton(typeNode).iterator(); elements.hasNext();)
			{
				String type = contextNode.expand(elements.next().asText());
				if(!filterMembership(id, type)) membership.add(type);
			}
		}

		DynamicObjectIndividual cached = null;
		if(cache != null) cached = cache.getCachedIndividual(id);

		// Lookup order is cache, then ids already seen. A repeated id without @type is treated as
		// a reference and reuses the first instance. With @type, a new instance is built and added
		// to the id's list for normalize to merge. Class results are never recorded.
		if(cached != null) ret = cached;
		else
			if(duplicates.containsKey(id)) 
			{
				if(membership != null)
				{
					ret = constructObject(id, membership);
					if(ret instanceof DynamicObjectIndividual) duplicates.get(id).add((DynamicObjectIndividual) ret);
				}
				else ret = duplicates.get(id).iterator().next();
			}
			else
			{
				ret = constructObject(id, membership);
				if(ret instanceof DynamicObjectIndividual) 
					{
						duplicates.put(id, new ArrayList<DynamicObjectIndividual>());
						duplicates.get(id).add((DynamicObjectIndividual) ret);
					}
			}
		
		if(ret instanceof DynamicObjectIndividual)
		{
			// Membership is replaced only when the node has @type, so a cached or reused instance
			// otherwise keeps its types.
			if(membership != null) ((DynamicObjectIndividual) ret).setMembership(membership);	
	
			for(Iterator<String> i = node.fieldNames(); i.hasNext();)
			{
				String name = i.next();
				// Keywords such as @id, @type and @context are handled above, not stored as
				// fields.
				if(name.startsWith("@")) continue;
	
				String expandedKey = contextNode.expand(name);
				if(filterProperty(id, expandedKey)) continue;
				// Set before recursing, so an error inside the value names the property that led
				// there.
				context.setLayerTransition(expandedKey);
				((DynamicObjectIndividual) ret).
					setField(expandedKey, typedValue(context, contextNode, duplicates, cache, expandedKey, node.get(name)));
			}
		}

		context.popLayer();
		return ret;
	}

	Object typedValue(final Context context, final JsonLDContext contextNode, 
			Map<String, Collection<DynamicObjectIndividual>> duplicates, DynamicIndividualCache cache, final String property, JsonNode node)
	{
		if(node == null || node.isNull()) return null;

		// Each array becomes a LinkedList, and nested arrays become nested lists.
		if(node.isArray())
		{
			final Collection<Object> ret = new LinkedList<>();
			for(Iterator<JsonNode> iter = node.elements(); iter.hasNext();)
				ret.add(typedValue(context, contextNode, duplicates, cache, property, iter.next()));
			return ret;
		}

		if(node.isObject())
		{
			// With @type the text goes through the XSD translator. Otherwise the result is a
			// PlainLiteral whose language is null when @language is absent.
			if(node.get("@value") != null)
			{
				final String lv = node.get("@value").asText();
				if(node.get("@type") != null)
				{
					String valueType = contextNode.expand(node.get("@type").asText());
					return getTypedObjectFromNode(context, node.get("@value"), valueType);
				}
				else
				{
					final String ll;
					
					if(node.get("@language") != null)
						ll = node.get("@language").asText();
					else
						ll = null;
					
					return new PlainLiteral()
						{
							@Override
							public String getLanguage() {return ll;}
							public String getValue() {return lv;}
							@Override
							public String toString() {return lv;}
						};
				}
			}
			// Any other object is a nested node and so must have its own @id.
			return readFrom(context, contextNode, duplicates, cache, node);
		}

		// A datatype declared for the property in the context wins over the JSON type: the string
		// "5" under an xsd:integer mapping goes through the translator.
		String propertyType = contextNode.getPropertyType(property);

		if(propertyType != null) 
			return getTypedObjectFromNode(context, node, propertyType);

		if(node.isBoolean()) return node.booleanValue();

		// IntNode gives Integer and LongNode gives Long, so the Java width follows the node
		// Jackson built; anything not matched returns its text.
		if(node.isInt()) return node.intValue();
		if(node.isBigInteger()) return node.bigIntegerValue();
		if(node.isBigDecimal()) return node.decimalValue();
		if(node.isDouble()) return node.doubleValue();
		if(node.isLong()) return node.longValue();

		return node.asText();
	}

	/**
	 * Registering the property's individual subtype lets the finder build that class later.
	 * Returning this means every property shares one deserializer and its finder.
	 */
	@Override
	public JsonDeserializer<?> createContextual(DeserializationContext ctxt,
			BeanProperty property) throws JsonMappingException 
	{
		if(property != null && property.getType() != null && property.getType().getRawClass() != null && 
				DynamicObjectIndividual.class.isAssignableFrom(property.getType().getRawClass()))
			getIndividualClassFinder().addKnownClass(property.getType().getRawClass());

		return this;
	}
}
