package minezo.rdf;

/**
 * An RDF literal, by its lexical form.
 */
public interface RdfLiteral
{
	String getValue();
}
