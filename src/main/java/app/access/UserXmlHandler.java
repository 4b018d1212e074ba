/*
 * Parses a users XML document into a caller-supplied UserList. Each user element appends a record
 * and its date attribute is parsed when present. Nested detail elements put code/value pairs on
 * that current record. When the document ends, records with neither a date nor details are
 * removed. setUsers must be called before parsing, because the list is used from the first user
 * element on.
 */
package app.access;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import app.util.StringUtils;
import app.xml.BaseXmlHandler;
import org.xml.sax.Attributes;

public class UserXmlHandler extends BaseXmlHandler
{
    private UserList users;
    /**
     * The record receiving details. It is null outside a user element, so detail elements found
     * there are ignored.
     */
    private UserRecord currentUser;

    //- BaseXmlHandler -////////////////////////////////////////////////////////

    @Override
    protected void endElement( String elementName, String content )
    {
        if( elementName.equals( "user" ) )
        {
            currentUser = null;
        }
    }


    @Override
    protected void startElement( String elementName, Attributes attributes )
    {
        if( elementName.equals( "user" ) )
        {
            currentUser = users.addUser();
            // Uses the same pattern and locale as the writer, so dates written there parse back
            // here.
            SimpleDateFormat dateFormat = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss", Locale.US );
            String dateStr = attributes.getValue( "date" );
            if( StringUtils.hasText( dateStr ) )
            {
                // A date that fails to parse is ignored, and the user is kept without a date.
                try
                {
                    Date userDate = dateFormat.parse( dateStr );
                    if( userDate != null )
                    {
                        currentUser.setDate( userDate );
                    }
                }
                catch( ParseException pex )
                {
                }
            }
        }
        else if( elementName.equals( "detail" ) )
        {
            String code  = attributes.getValue( "code" );
            String value = attributes.getValue( "value" );
            // Both attributes are required; a detail missing either one is skipped.
            if( code != null && value != null )
            {
                if( currentUser != null )
                {
                    currentUser.putDetail( code, value );
                }
            }
        }
    }


    @Override
    public void endDocument()
    {
        super.endDocument();
        // drop empty users
        ArrayList<UserRecord> garbage = new UserList();
        // Empty users are collected first and removed afterwards, because removing from the list
        // while iterating over it would throw ConcurrentModificationException.
        for( UserRecord user : users )
        {
            if( !user.hasDate() && !user.hasDetails() )
            {
                garbage.add( user );
            }
        }
        users.removeAll( garbage );
    }

    //- Public -////////////////////////////////////////////////////////////////

    public void setUsers( UserList users )
    {
        this.users = users;
    }
}
