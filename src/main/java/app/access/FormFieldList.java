package app.access;

import java.util.ArrayList;

/**
 * Ordered form fields; the order here is the order they appear on the page.
 */
public class FormFieldList extends ArrayList<FormField>
{
    public FormField addField( String title, String name )
    {
        FormField field = new FormField();
        field.setTitle( title );
        field.setName( name );
        add( field );
        return field;
    }


    /**
     * A field of the name without a title: the app definition gives its title texts after it.
     */
    public FormField addField( String name )
    {
        FormField field = new FormField();
        field.setName( name );
        add( field );
        return field;
    }
}
