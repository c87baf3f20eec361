package minezo.rdf;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Translates between XSD datatype URIs and lexical forms on one side and Java classes and values
 * on the other.
 */
public interface XsdLiteralNativeTypeTranslator
{
	/**
	 * The datatype URI for a Java class, or null when it has none.
	 */
	String getXsdTypeForClass(Class<?> clazz);

	/**
	 * The Java class for a datatype URI, or null when it is unknown.
	 */
	Class<?> getClassForXsdType(String xsdType);

	/**
	 * The Java value of a lexical form, or null for an unknown datatype. A lexical form that is
	 * not valid for a known datatype throws.
	 */
	Object xsdLiteralToNative(String lexical, String xsdType);

	String nativeToXsdLiteral(Object value, String xsdType);

	/**
	 * Maps the XML Schema datatypes of the classes that DynamicObjectIndividualJsonLDSerializer
	 * writes. Dates use the serializer's form, without milliseconds or zone, in the JVM default
	 * time zone.
	 */
	class DefaultXsdLiteralNativeTypeTranslator implements XsdLiteralNativeTypeTranslator
	{
		public static final String XSD = "http://www.w3.org/2001/XMLSchema#";
		public static final String DATE_TIME_PATTERN = "yyyy-MM-dd'T'HH:mm:ss";
		public static final DefaultXsdLiteralNativeTypeTranslator defaultXsdLiteralNativeTypeTranslator =
				new DefaultXsdLiteralNativeTypeTranslator();

		Map<String, Class<?>> classesByType = new HashMap<>();
		Map<Class<?>, String> typesByClass = new HashMap<>();

		public DefaultXsdLiteralNativeTypeTranslator()
		{
			map("int", Integer.class);
			map("integer", BigInteger.class);
			map("long", Long.class);
			map("float", Float.class);
			map("double", Double.class);
			map("decimal", BigDecimal.class);
			map("boolean", Boolean.class);
			map("string", String.class);
			map("dateTime", Date.class);
		}

		void map(String localName, Class<?> clazz)
		{
			classesByType.put(XSD + localName, clazz);
			typesByClass.put(clazz, XSD + localName);
		}

		@Override
		public String getXsdTypeForClass(Class<?> clazz)
		{
			return typesByClass.get(clazz);
		}

		@Override
		public Class<?> getClassForXsdType(String xsdType)
		{
			return classesByType.get(xsdType);
		}

		@Override
		public Object xsdLiteralToNative(String lexical, String xsdType)
		{
			Class<?> clazz = getClassForXsdType(xsdType);
			if(clazz == Integer.class) return Integer.valueOf(lexical);
			if(clazz == BigInteger.class) return new BigInteger(lexical);
			if(clazz == Long.class) return Long.valueOf(lexical);
			if(clazz == Float.class) return Float.valueOf(lexical);
			if(clazz == Double.class) return Double.valueOf(lexical);
			if(clazz == BigDecimal.class) return new BigDecimal(lexical);
			if(clazz == String.class) return lexical;
			if(clazz == Boolean.class)
			{
				if(lexical.equals("true") || lexical.equals("1")) return Boolean.TRUE;
				if(lexical.equals("false") || lexical.equals("0")) return Boolean.FALSE;
				throw new IllegalArgumentException("Not a boolean: " + lexical);
			}
			if(clazz == Date.class)
			{
				try
				{
					return new SimpleDateFormat(DATE_TIME_PATTERN).parse(lexical);
				}
				catch(ParseException e)
				{
					throw new IllegalArgumentException("Not a dateTime: " + lexical, e);
				}
			}
			return null;
		}

		@Override
		public String nativeToXsdLiteral(Object value, String xsdType)
		{
			if(value instanceof Date) return new SimpleDateFormat(DATE_TIME_PATTERN).format((Date) value);
			return value.toString();
		}
	}
}
