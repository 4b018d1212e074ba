/*
 * One registered user: an optional date, the list of details and a label. The details list starts
 * empty from the constructor and can be replaced as a whole through setDetails.
 */
package app.access;

import java.util.Date;

public class UserRecord
{
    private Date date;
    private DetailList details;
    private String label;


    public UserRecord()
    {
        initDetails();
    }


    private void initDetails()
    {
        details = new DetailList();
    }


    /**
     * Delegates to the details list, so a repeated field name overwrites the earlier value.
     */
    public void putDetail( String fieldName, String fieldValue )
    {
        details.putDetail( fieldName, fieldValue );
    }


    public Date getDate()
    {
        return date;
    }

    public DetailList getDetails()
    {
        return details;
    }


    public String getLabel()
    {
        return label;
    }


    public boolean hasDate()
    {
        return date != null;
    }


    /**
     * True only with at least one detail. The XML handler removes users for which both this and
     * hasDate are false.
     */
    public boolean hasDetails()
    {
        return details != null && !details.isEmpty();
    }


    public void setNote( String note ) {}


    public void setDate( Date date )
    {
        this.date = date;
    }


    public void setDetails( DetailList details )
    {
        this.details = details;
    }


    public void setLabel( String label )
    {
        this.label = label;
    }
}
