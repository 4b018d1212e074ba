/*
 * Adapts SAX callbacks to two simpler ones: an element's qualified name and attributes when it
 * starts, and its text when it ends. All character data goes into one buffer, which is cleared at
 * every start and end tag. So the text given at an end is only what came after the last tag, not
 * all the text of an element that has children. A stack of open element names lets subclasses ask
 * which element holds the current one.
 */
package app.xml;

import java.util.ArrayDeque;
import java.util.Deque;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX base: hands subclasses each element's name with its attributes when it starts, and with the
 * text it holds when it ends.
 */
public abstract class BaseXmlHandler extends DefaultHandler
{
    private final Deque<String> elements = new ArrayDeque<>();
    private final StringBuilder text = new StringBuilder();

    protected abstract void startElement( String elementName, Attributes attributes );

    protected abstract void endElement( String elementName, String content );

    @Override
    public void startDocument()
    {
        // Both ends of a document clear the stack, so a handler used for a second document starts
        // with no open elements.
        elements.clear();
    }

    @Override
    public void startElement( String uri, String localName, String qName, Attributes attributes ) throws SAXException
    {
        // The subclass is called before the name is pushed, so during its startElement
        // getParentElement names the enclosing element.
        startElement( qName, attributes );
        elements.push( qName );
        text.setLength( 0 );
    }

    @Override
    public void endElement( String uri, String localName, String qName ) throws SAXException
    {
        // The name is popped before the subclass is called, so inside endElement getParentElement
        // names the parent of the element that is ending. At the root's end the stack is empty and
        // it gives "".
        elements.pop();
        endElement( qName, text.toString() );
        text.setLength( 0 );
    }

    @Override
    public void characters( char[] ch, int start, int length )
    {
        // SAX may deliver one run of text in several chunks, so the chunks are appended, not
        // replaced.
        text.append( ch, start, length );
    }

    /**
     * The text read since the last element started or ended.
     */
    protected String currentText()
    {
        return text.toString();
    }

    /**
     * Drops the text read so far, once the subclass has used it.
     */
    protected void clearText()
    {
        text.setLength( 0 );
    }

    /**
     * The element that holds the current one; "" at the root, so the root's end can be compared
     * by name like any other.
     */
    protected String getParentElement()
    {
        return elements.isEmpty() ? "" : elements.peek();
    }

    @Override
    public void endDocument()
    {
        elements.clear();
    }
}
