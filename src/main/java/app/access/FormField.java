/*
 * Describes one sign-up form input: its name, input type, translated title and description, a
 * required flag, and for dropdowns a list of select options. Defaults give a text field with empty
 * title and description translations, and the option list is created only when first requested.
 */
package app.access;

import app.caption.Translation;
import app.util.StringUtils;

public class FormField
{
    private InputType type;
    private String name;
    private Translation title;
    private Translation description;
    private boolean required;
    private SelectOptionList options;


    public FormField()
    {
        initDefaults();
    }


    /**
     * The option is added with the given value and an empty label, which the caller fills (the
     * parser puts the list item's text in it).
     */
    public SelectOption addOption( String value )
    {
        return getOptions().addOption( value, "" );
    }


    public Translation getDescription()
    {
        return description;
    }


    private void initDefaults()
    {
        type = InputType.TEXT;
        title = new Translation();
        description = new Translation();
    }


    public String getName()
    {
        return name;
    }


    public InputType getType()
    {
        return type;
    }


    /**
     * Creates the list on first use, so callers never get null, and fields that never ask for
     * options never allocate one.
     */
    public SelectOptionList getOptions()
    {
        if( options == null )
        {
            options = new SelectOptionList();
        }
        return options;
    }


    public Translation getTitle()
    {
        return title;
    }


    /**
     * A description counts only when its translation has non-empty text.
     */
    public boolean hasDescription()
    {
        return description != null && description.hasNonEmptyText();
    }


    public boolean isRequired()
    {
        return required;
    }


    public void setName( String name )
    {
        this.name = name;
    }


    /**
     * Null, empty or unknown text falls back to TEXT. Example: "tel" gives TELEPHONE_NUMBER,
     * "date" gives TEXT.
     */
    public void setType( String valueRep )
    {
        type = StringUtils.hasText( valueRep ) ? InputType.fromValue( valueRep ) : null;
        if( type == null )
        {
            type = InputType.TEXT;
        }
    }


    public void setRequired( boolean required )
    {
        this.required = required;
    }


    /**
     * Stores the text as the default-key entry of the existing title translation.
     */
    public void setTitle( String title )
    {
        this.title.putEntry( Translation.DEFAULT_KEY, title );
    }
}
