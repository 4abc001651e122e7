/*
 * Maps each primitive class, void included, to its wrapper class in an unmodifiable table built at
 * class load. isPrimitive tests membership in that table, and wrap swaps a primitive for its
 * wrapper.
 */
package typeutil;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.internal.$Gson$Preconditions;

public final class PrimitiveWrappers {
    public static final Map<Class<?>, Class<?>> primitiveToWrapper;

    static {
        // A capacity of 16 holds the nine pairs below without rehashing at the default load
        // factor.
        Map<Class<?>, Class<?>> primToWrap = new HashMap<Class<?>, Class<?>>(16);
        Map<Class<?>, Class<?>> wrapToPrim = new HashMap<Class<?>, Class<?>>(16);

        register(primToWrap, wrapToPrim, boolean.class, Boolean.class);
        register(primToWrap, wrapToPrim, byte.class, Byte.class);
        register(primToWrap, wrapToPrim, char.class, Character.class);
        register(primToWrap, wrapToPrim, double.class, Double.class);
        register(primToWrap, wrapToPrim, float.class, Float.class);
        register(primToWrap, wrapToPrim, int.class, Integer.class);
        register(primToWrap, wrapToPrim, long.class, Long.class);
        register(primToWrap, wrapToPrim, short.class, Short.class);
        register(primToWrap, wrapToPrim, void.class, Void.class);

        primitiveToWrapper = Collections.unmodifiableMap(primToWrap);
        // the reverse map is wrapped but not kept
        Collections.unmodifiableMap(wrapToPrim);
    }

    /**
     * Fills both directions at once, so the two maps stay the inverse of each other.
     */
    public static void register(Map<Class<?>, Class<?>> primToWrap,
            Map<Class<?>, Class<?>> wrapToPrim, Class<?> prim, Class<?> wrap) {
        primToWrap.put(prim, wrap);
        wrapToPrim.put(wrap, prim);
    }

    public static boolean isPrimitive(Type type) {
        // Accepts any Type, but the keys are Class objects, so a parameterized or generic type
        // never matches, while void.class counts as primitive.
        return primitiveToWrapper.containsKey(type);
    }

    /**
     * Returns the corresponding wrapper type of {@code type} if it is a primitive type; otherwise
     * returns {@code type} itself. Idempotent.
     * 
     * <pre>
     *     wrap(int.class) == Integer.class
     *     wrap(Integer.class) == Integer.class
     *     wrap(String.class) == String.class
     * </pre>
     */
    public static <T> Class<T> wrap(Class<T> type) {
        // The precondition check rejects a null type before the lookup, and a non-primitive misses
        // the map and comes back unchanged.
        Class<T> wrapped = (Class<T>) primitiveToWrapper.get($Gson$Preconditions.checkNotNull(type));
        return (wrapped == null) ? type : wrapped;
    }
}
