package minezo.rdf;

/**
 * A literal with the URI of its datatype.
 */
public interface TypedLiteral extends RdfLiteral
{
	String getType();
}
