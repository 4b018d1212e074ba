/*
 * Holds one value under a fixed code: the code is final once built, while setValue can replace the
 * value at any time.
 */
package app.access;

/**
 * One named value of a user record.
 */
public class Detail
{
    private final String code;
    private String value;

    public Detail( String code, String value )
    {
        this.code = code;
        this.value = value;
    }

    public String getCode()
    {
        return code;
    }

    public String getValue()
    {
        return value;
    }

    public void setValue( String value )
    {
        this.value = value;
    }
}
