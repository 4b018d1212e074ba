package app.reflect;

/**
 * The type a reflected member returns.
 */
public interface TypeInfo {
}
