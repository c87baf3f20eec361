/*
 * Holds one RDF-style individual as a map from property names to values, a set of type URIs (its
 * membership) and an id, which alone decides equality and hash code. Jackson reads and writes it
 * through the JSON-LD serializer classes named in its annotations. The static methods merge an
 * object graph in which one id was read into several instances. getAllIndividuals first walks
 * every field and groups each distinct instance by id. normalize(Map) then picks one instance per
 * repeated id and points references at it.
 */
package minezo.integration;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import minezo.annotations.SourceURI;
import minezo.integration.json.jackson.DynamicObjectIndividualJsonLDJsonDeserializer;
import minezo.integration.json.jackson.DynamicObjectIndividualJsonLDSerializer;
import minezo.rdf.RdfLiteral;

@JsonDeserialize(using = DynamicObjectIndividualJsonLDJsonDeserializer.class)
@JsonSerialize(using = DynamicObjectIndividualJsonLDSerializer.class)
public class DefaultDynamicObjectIndividual implements DynamicObjectIndividual
{
	/**
	 * Derived from the id alone, so an individual with a null id throws NullPointerException here.
	 */
	@Override
	public int hashCode()
	{
		return getId().hashCode();
	}

	/**
	 * Compares ids across any DynamicObjectIndividual implementation, so two separate instances
	 * with the same id are equal; the graph walk below therefore tests identity with == instead.
	 */
	@Override
	public boolean equals(Object obj) 
	{
		if(!(obj instanceof DynamicObjectIndividual)) return false;
		return ((DynamicObjectIndividual) obj).getId().equals(getId());
	}

	public String toString() {return id;}

	/**
	 * Values may be plain objects, individuals or collections; only the last two are followed by
	 * the graph walk and by normalize.
	 */
	Map<String, Object> propertiesValues = new HashMap<>();
	Set<String> membership = new HashSet<>();
	String id;

	@Override
	public void setField(String field, Object value) {propertiesValues.put(field, value);}

	@Override
	public Object getField(String field) {return propertiesValues.get(field);}

	@Override
	public Set<String> getFields() {return propertiesValues.keySet();}

	/**
	 * Subclasses carrying SourceURI start with the annotation's values as their membership; the
	 * plain class starts with an empty set.
	 */
	public DefaultDynamicObjectIndividual(String id)
	{
		setId(id);
		if(getClass().getAnnotation(SourceURI.class) != null) 
			setMembership(new HashSet<>(Arrays.asList(getClass().getAnnotation(SourceURI.class).value())));
	}

	/**
	 * Without an id, a random URN such as "urn:uuid:" plus a UUID string is used.
	 */
	public DefaultDynamicObjectIndividual()
	{
		this("urn:uuid:" + UUID.randomUUID().toString());
	}

	/**
	 * Keeps the given set itself, so later changes by the caller show through getMembership.
	 */
	@Override
	public void setMembership(Set<String> membership)
	{
		this.membership = membership;	
	}

	@Override
	public Collection<String> getMembership()
	{
		return membership;
	}

	/**
	 * A value that is already of the type, or null, is returned by cast. Otherwise the type's
	 * String constructor gets value.toString(): a stored "42" read as Integer becomes new
	 * Integer("42"). If both fail, the thrown exception carries the cast failure as its cause.
	 */
	@SuppressWarnings("unchecked")
	public <T> T getFieldAs(String field, Class<T> type) 
	{
		Object value = getField(field);
		try
		{
			return type.cast(value);
		}
		catch(Exception e1)
		{ 
			try
			{
				return type.getConstructor(String.class).newInstance(value.toString());
			}
			catch(Exception e2)
			{
				throw new RuntimeException("Could not convert for " + value + " to " + 
						type + "(value for " + field + " of " + getId() + ")", e1);
			}
		}
	}

	/**
	 * An absent field gets an empty LinkedList stored in it, so additions to the returned
	 * collection stay in the individual.
	 */
	@SuppressWarnings({"unchecked"})
	public <T> Collection<T> getFieldAsCollection(String field, Class<T> type) 
	{
		if(getField(field) == null) setField(field, new LinkedList<T>());
		return (Collection<T>) getField(field);
	}

	@Override
	public String getId() {return id;}

	@Override
	public void setId(String id) {this.id = id;}

	public static void normalize(DynamicObjectIndividual individual)
	{
		Map<String, Collection<DynamicObjectIndividual>> duplicates = new HashMap<>();  
		getAllIndividuals(individual, duplicates);
		normalize(duplicates);
	}

	public static void normalize(Collection<DynamicObjectIndividual> individuals)
	{
		Map<String, Collection<DynamicObjectIndividual>> duplicates = new HashMap<>();
		for(DynamicObjectIndividual individual: individuals) getAllIndividuals(individual, duplicates);
		normalize(duplicates);
	}      

	/**
	 * Depth-first walk that records each instance under its id. An instance already in its id's
	 * list is detected by identity, and it stops the descent, which ends cycles such as A to B to
	 * A. Separate instances sharing an id each get their own entry: two copies of "urn:x" leave a
	 * list of size two.
	 */
	@SuppressWarnings("unchecked")
	public static void getAllIndividuals(DynamicObjectIndividual individual, 
			Map<String, Collection<DynamicObjectIndividual>> duplicates)
	{
		boolean visited = false;
		if(duplicates.containsKey(individual.getId()))
		{ 
			for(DynamicObjectIndividual candidate: duplicates.get(individual.getId()))
			{
				if(candidate == individual)
					{
						visited = true;
						break;
					}
			}
			if(!visited) duplicates.get(individual.getId()).add(individual);
		}
		else
		{
			Collection<DynamicObjectIndividual> individuals = new ArrayList<>();
			individuals.add(individual);
			duplicates.put(individual.getId(), individuals);
		}
		// Only elements directly inside a collection field are followed; collections nested in
		// collections are not searched.
		if(!visited)
			for(String field: individual.getFields())
			{
				Object value = individual.getField(field);
				if(value instanceof Collection) 
					for(Object obj: (Collection<Object>) value)
						{
							if(obj instanceof DynamicObjectIndividual)
								getAllIndividuals((DynamicObjectIndividual) obj, duplicates);
						}
				else 
					if(value instanceof DynamicObjectIndividual) 
						getAllIndividuals((DynamicObjectIndividual) value, duplicates);
			}
	}

	/**
	 * For an id with several instances, the principal is the first one found with a non-empty
	 * membership, else the first recorded. Every principal and every lone instance then has its
	 * fields scanned, and references to a repeated id are swapped for that id's principal.
	 */
	@SuppressWarnings("unchecked")
	public static void normalize(Map<String, Collection<DynamicObjectIndividual>> map)
	{
		Collection<DynamicObjectIndividual> all = new ArrayList<DynamicObjectIndividual>();
		Map<String, DynamicObjectIndividual> replacement = new HashMap<>();
		for(String key: map.keySet())
		{
			Collection<DynamicObjectIndividual> dupl = map.get(key);
			// Lone instances need no replacement, but they still join the scan because their
			// fields may point at duplicates.
			if(dupl.size() > 1)
			{
				DynamicObjectIndividual principal = null;
				for(DynamicObjectIndividual d: dupl)
					if(d.getMembership() != null && !d.getMembership().isEmpty()) 
						{
							principal = d;
							break;
						}
				if(principal == null) principal = dupl.iterator().next();
				replacement.put(key, principal);
				all.add(principal);
			}
			else all.add(dupl.iterator().next());
		}
		if(!replacement.isEmpty())
		{
			for(DynamicObjectIndividual p: all)
				for(String fieldName: p.getFields())
				{
					Object value = p.getField(fieldName);
					if(value instanceof Collection<?>)
					{
						// Matches are gathered first and changed after the loop so the collection
						// is not modified while it is iterated. removeAll matches by equals, which
						// is id-based. Replaced entries end up at the end of the collection.
						Collection<DynamicObjectIndividual> original = new ArrayList<>();
						Collection<DynamicObjectIndividual> rep = new ArrayList<>();
						for(Object obj: (Collection<?>) value)
							if(obj instanceof DynamicObjectIndividual)
							{
									String id = ((DynamicObjectIndividual) obj).getId();
									if(replacement.containsKey(id))
									{
										original.add((DynamicObjectIndividual) obj);
										rep.add(replacement.get(id));
									}
							}
						((Collection<?>) value).removeAll(original);
						((Collection<Object>) value).addAll(rep);
					}
					else
						if(value instanceof DynamicObjectIndividual)
						{
							String id = ((DynamicObjectIndividual) value).getId();
							if(replacement.containsKey(id))
								p.setField(fieldName, replacement.get(id));
						}
				}		
		}
	}

	public String getSomeLabel()
	{
		// A single label counts as a collection of one; of a collection, the first element in
		// iteration order is read.
		Object labels = getField("http://www.w3.org/2000/01/rdf-schema#label");
		if(labels != null && !(labels instanceof Collection<?>)) labels = Collections.singleton(labels);
		if(labels instanceof Collection<?>)
		{
			Collection<?> labelsCollection = (Collection<?>) labels;
			if(labelsCollection.isEmpty()) return null;
			Object label = labelsCollection.iterator().next();
			if(label instanceof String) return (String) label;
			// Literal labels give their lexical value; any other object falls back to toString.
			if(label instanceof RdfLiteral) return ((RdfLiteral) label).getValue();
			return label.toString();
		}
		return null;
	}
}
