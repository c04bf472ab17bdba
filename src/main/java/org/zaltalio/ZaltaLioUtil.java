package org.zaltalio;

import java.util.Date;
import java.util.HashMap;

/**
*
*   Util static conversions
*
*/

public class ZaltaLioUtil
{
    public static Class stringToType( String typename )
    {
	// Lookup ignores case, and unknown names map to Object.class, which convert leaves as text.
	String type = typename.toUpperCase();
	Class cls = TYPES.get( type );
	return cls == null ? Object.class : cls;
    }

    public static Object convert( String text, Class klass )
    {
	if ( klass.equals( Date.class ) ) {
	    // Uses the deprecated Date(String) parser. Text it cannot parse throws
	    // IllegalArgumentException.
	    return new Date( text );
	}
	if ( klass.equals( Integer.class ) ) {
	    return Integer.valueOf( text );
	}
	if ( klass.equals( Double.class ) ) {
	    return Double.valueOf( text );
	}
	return text;
    }

    public static Double findFirstReal( String text )
    {
	for ( int i = 0 ; i < text.length() ; ++i ) {
	    if ( Character.isDigit( text.charAt( i ) ) ) {
		// A decimal point and then a minus sign just before the first digit belong to the number.
		if ( i > 0 && text.charAt( i - 1 ) == '.' ) { --i; }
		if ( i > 0 && text.charAt( i - 1 ) == '-' ) { --i; }
		// Parses from there to the end of the text, so any trailing non-numeric text throws
		// NumberFormatException. Example: "x-12.5" gives -12.5, "x.5" gives 0.5.
		return Double.valueOf( text.substring( i ) );
	    }
	}
	// Text with no digit at all yields 0.
	return Double.valueOf( 0 );
    }

    private static final HashMap<String,Class> TYPES;
    static {
	TYPES = new HashMap<String,Class>();
	TYPES.put( "INTEGER", Integer.class );
	TYPES.put( "INT",     Integer.class );
	TYPES.put( "DOUBLE",  Double.class );
	TYPES.put( "FLOAT",   Double.class );
	TYPES.put( "REAL",    Double.class );
	TYPES.put( "DATE",    Date.class );
    }
}
