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
}
