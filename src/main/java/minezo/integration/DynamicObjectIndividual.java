package minezo.integration;

import java.util.Collection;
import java.util.Set;

/**
 * An RDF individual: an id, the URIs of the types it belongs to, and a value for each field.
 */
public interface DynamicObjectIndividual
{
	String getId();

	void setId(String id);

	Object getField(String field);

	void setField(String field, Object value);

	Set<String> getFields();

	Collection<String> getMembership();

	void setMembership(Set<String> membership);
}
