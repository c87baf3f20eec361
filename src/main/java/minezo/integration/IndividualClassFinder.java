package minezo.integration;

import io.github.classgraph.ClassGraph;
import io.github.classgraph.ScanResult;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import minezo.annotations.SourceURI;

/**
 * Maps RDF type URIs to the known classes annotated with SourceURI, and builds individuals of
 * those classes.
 */
public class IndividualClassFinder
{
	Map<String, Class<?>> classesByConcept = new HashMap<>();

	/**
	 * Knows every class annotated with SourceURI in the package and its subpackages.
	 */
	public IndividualClassFinder(String basePackage)
	{
		try(ScanResult scanResult = new ClassGraph().enableAnnotationInfo().acceptPackages(basePackage).scan())
		{
			for(Class<?> clazz: scanResult.getClassesWithAnnotation(SourceURI.class.getName()).loadClasses())
				addKnownClass(clazz);
		}
	}

	public IndividualClassFinder(Class<?>... knownClasses)
	{
		for(Class<?> clazz: knownClasses) addKnownClass(clazz);
	}

	/**
	 * A class without SourceURI is accepted and never chosen.
	 */
	public void addKnownClass(Class<?> clazz)
	{
		SourceURI sourceUri = clazz.getAnnotation(SourceURI.class);
		if(sourceUri != null) classesByConcept.put(sourceUri.value(), clazz);
	}

	/**
	 * The known class for the concept; when there is none, null, or an exception if
	 * failIfUnknown is set.
	 */
	public Class<?> getClassForConcept(String conceptUri, boolean failIfUnknown)
	{
		Class<?> clazz = classesByConcept.get(conceptUri);
		if(clazz == null && failIfUnknown) throw new IllegalArgumentException("No class known for " + conceptUri);
		return clazz;
	}

	/**
	 * A new instance of the known class of the membership that is a subclass of the others, or
	 * null when no known class matches. The caller sets the id.
	 */
	public Object constructMostSpecificIndividual(String id, Set<String> membership)
	{
		Class<?> mostSpecific = null;
		for(String concept: membership)
		{
			Class<?> clazz = getClassForConcept(concept, false);
			if(clazz != null && (mostSpecific == null || mostSpecific.isAssignableFrom(clazz))) mostSpecific = clazz;
		}
		if(mostSpecific == null) return null;
		try
		{
			return mostSpecific.getConstructor().newInstance();
		}
		catch(ReflectiveOperationException e)
		{
			throw new RuntimeException("Could not construct " + mostSpecific + " for " + id, e);
		}
	}
}
