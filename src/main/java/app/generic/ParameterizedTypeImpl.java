package app.generic;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Builds a reflective ParameterizedType at runtime from a raw class and its type arguments, with
 * no owner type.
 */
public class ParameterizedTypeImpl implements ParameterizedType {
    public final Class raw;
    public final Type[] args;

    public ParameterizedTypeImpl(Class raw, Type[] args) {
        this.raw = raw;
        // A null argument array becomes an empty one, so getActualTypeArguments never returns
        // null.
        this.args = args != null ? args : new Type[0];
    }

    @Override
    public Type[] getActualTypeArguments() {
        return args;
    }

    @Override
    public Type getRawType() {
        return raw;
    }

    @Override
    public Type getOwnerType() {
        return null;
    }
}
