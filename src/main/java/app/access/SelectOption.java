/*
 * One dropdown choice: the value to submit and a translated label. An empty title leaves the label
 * without entries.
 */
package app.access;

import app.caption.Translation;
import app.util.StringUtils;

public class SelectOption
{
    private String value;
    private Translation label;


    public SelectOption( String value, String title )
    {
        this.value = value;
        this.label = new Translation();
        if( StringUtils.hasText( title ) )
        {
            this.label.putEntry( Translation.DEFAULT_KEY, title );
        }
    }


    public Translation getLabel()
    {
        return label;
    }


    public String getValue()
    {
        return value;
    }


    /**
     * False for null or empty values, in which case the sign-up page submits the label text
     * instead.
     */
    public boolean hasValue()
    {
        return StringUtils.hasText( value );
    }
}
