/*
 * Holds the code/value details of one user in insertion order. Lookup by code is a linear scan
 * that takes the first match. putDetail keeps codes unique by updating in place, while addDetail
 * always appends.
 */
package app.access;

import java.util.ArrayList;

import app.util.StringUtils;

public class DetailList extends ArrayList<Detail>
{
    private Detail findDetail( String name )
    {
        Detail result = null;
        for( Detail item : this )
        {
            if( item.getCode().equals( name ) )
            {
                result = item;
                break;
            }
        }
        return result;
    }


    /**
     * Appends even when the code already exists, so later lookups still find the earlier detail.
     */
    public Detail addDetail( String code, String value )
    {
        Detail detail = new Detail( code, value );
        add( detail );
        return detail;
    }


    public void putDetail( String code, String value )
    {
        Detail existing = findDetail( code );
        if( existing != null )
        {
            existing.setValue( value );
        }
        else
        {
            addDetail( code, value );
        }
    }


    /**
     * A missing code reads as an empty string, never null.
     */
    public String getDetailValue( String code )
    {
        Detail detail = findDetail( code );
        return detail != null ? detail.getValue() : "";
    }


    /**
     * True only when the code exists and its value has text.
     */
    public boolean hasDetailValue( String code )
    {
        Detail field = findDetail( code );
        return field != null && StringUtils.hasText( field.getValue() );
    }
}
