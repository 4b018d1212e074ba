package app.reflect;

/**
 * An element that reflection describes, such as a callable member.
 */
public interface ReflectElement {
}
