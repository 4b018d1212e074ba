/*
 * Describes a reflective callable member: call it with positional arguments or an argument map,
 * and query its parameters, return type, visibility and modifiers.
 */
package app.reflect;

import java.util.List;
import java.util.Map;

public interface CallableMember<R> extends ReflectElement {
    R call(Object... objects);

    R callBy(Map<Object, ?> map);

    List<Object> getParameters();

    TypeInfo getReturnType();

    List<Object> getTypeParameters();

    Visibility getVisibility();

    boolean isAbstract();

    boolean isFinal();

    boolean isOpen();
}
