package minezo.rdf;

/**
 * A literal without datatype; the language tag is null when it has none.
 */
public interface PlainLiteral extends RdfLiteral
{
	String getLanguage();
}
