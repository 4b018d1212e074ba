/*
 * Serialises the users dated on one given day as XML in the shape UserXmlHandler reads: a users
 * root, one user element per record with an optional date attribute, and one detail element per
 * code/value pair. The result is returned by getOutput after begin resets the writer.
 */
package app.access;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.util.DateUtils;
import app.output.BaseXmlWriter;

public class UserXmlWriter extends BaseXmlWriter
{
    /**
     * Gives one file name per day, u- followed by the year, month and day as digits and .xml. The
     * US locale keeps those digits fixed regardless of the device language.
     */
    public static String fileNameFor( Date date )
    {
        SimpleDateFormat dateFormat = new SimpleDateFormat( "yyyy-MM-dd", Locale.US );
        return "u-" + dateFormat.format( date ) + ".xml";
    }


    // escapes characters that would break a double-quoted XML attribute
    private static String escapeAttribute( String text )
    {
        // The ampersand is replaced first so the entities produced by the later replacements are
        // not escaped again. Null becomes the text "null".
        return String.valueOf( text )
            .replace( "&", "&amp;" )
            .replace( "<", "&lt;" )
            .replace( ">", "&gt;" )
            .replace( "\"", "&quot;" );
    }


    public String writeUsers( UserList users, Date date )
    {
        begin();
        writeLine( "<?xml version=\"1.0\" encoding=\"utf-8\"?>" );
        writeLine( "<users>" );

        for( UserRecord user : users )
        {
            // Only users whose date falls on the same day as date are written. What happens to
            // users without a date is decided by DateUtils.isSameDay.
            if( !DateUtils.isSameDay( user.getDate(), date ) ) continue;

            SimpleDateFormat dateFormat = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss", Locale.US );
            // The date attribute is left out for users without a date, and the handler then leaves
            // their date unset.
            String dateAttr = user.hasDate() ? " date=\"" + dateFormat.format( user.getDate() ) + "\"" : "";

            writeIndented( 1, "<user" + dateAttr + ">" );
            {

                for( Detail field : user.getDetails() )
                {
                    // Each value goes through escapeAttribute so quotes, angle brackets and
                    // ampersands keep the attribute well formed.
                    writeIndented( 2, "<detail code=\"" + field.getCode() + "\" value=\"" + escapeAttribute( field.getValue() ) + "\"/>" );
                }
            }
            writeLine( "</user>" );
        }
        writeLine( "</users>" );
        return getOutput();
    }
}
