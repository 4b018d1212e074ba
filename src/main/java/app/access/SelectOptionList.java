/*
 * Ordered dropdown options. addOption creates an option, appends it and returns it for further
 * setup.
 */
package app.access;

import java.util.ArrayList;

public class SelectOptionList extends ArrayList<SelectOption>
{
    public SelectOption addOption( String value, String label )
    {
        SelectOption option = new SelectOption( value, label );
        add( option );
        return option;
    }
}
