/*
 * A template for parsing a stream: subclasses supply the handler. Each call to parse builds a new
 * SAX parser and a new handler, so no parse state carries over from one call to the next.
 */
package app.xml;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

/**
 * Parses XML with a fresh handler from createHandler.
 */
public abstract class BaseXmlHandlerFactory
{
    protected abstract BaseXmlHandler createHandler();

    public void parse( InputStream input ) throws IOException, SAXException
    {
        try
        {
            SAXParserFactory.newInstance().newSAXParser().parse( input, createHandler() );
        }
        catch( ParserConfigurationException e )
        {
            // A failure to set up the parser is wrapped, so callers only deal with IOException and
            // SAXException.
            throw new SAXException( e );
        }
    }
}
