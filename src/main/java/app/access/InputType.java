/*
 * Lists the input kinds of a form field. Each is tied to the text used in field definitions and as
 * the HTML input type, and fromValue looks a constant up from that text.
 */
package app.access;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum InputType
{
    TEXT           ( "text" ),
    NUMBER         ( "number" ),
    EMAIL_ADDRESS  ( "email" ),
    TELEPHONE_NUMBER ( "tel" ),
    URL ( "url" ),

    DROPDOWN_LIST  ( "list" );

    private String value;


    private InputType( String value )
    {
        this.value = value;
    }


    public String getValue()
    {
        return value;
    }


    /**
     * Filled by the static block below once all constants exist. The six values are distinct, so
     * no entry overwrites another.
     */
    private static final Map<String, InputType> BY_VALUE = new HashMap<>();

    static
    {
        for( InputType type : EnumSet.allOf( InputType.class ) )
        {
            BY_VALUE.put( type.getValue(), type );
        }
    }

    /**
     * Returns null for null or unknown text. The lookup is case-sensitive, so "Email" finds
     * nothing.
     */
    public static InputType fromValue( String valueRep )
    {
        return valueRep != null ? BY_VALUE.get( valueRep ) : null;
    }
}
