/*
 * Collects XML text in a buffer: begin starts a fresh one, writeLine and writeIndented append
 * newline-terminated lines, and getOutput returns everything written since the last begin.
 */
package app.output;

/**
 * Writes an XML document line by line.
 */
public abstract class BaseXmlWriter
{
    private static final String INDENT = "  ";

    private StringBuilder output = new StringBuilder();

    protected void begin()
    {
        output = new StringBuilder();
    }

    protected void writeLine( String line )
    {
        output.append( line ).append( '\n' );
    }

    protected void writeIndented( int level, String line )
    {
        // Each level adds two spaces, so level 3 puts six spaces before the line.
        for( int i = 0; i < level; i++ )
        {
            output.append( INDENT );
        }
        writeLine( line );
    }

    protected String getOutput()
    {
        return output.toString();
    }
}
