/*
 * The kinds of border; NONE is the only constant.
 */
package app.caption;

public enum BorderType
{
    NONE
}
