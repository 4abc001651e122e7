package typeutil;

/**
 * Same shape as java.util.function.Supplier, declared locally in typeutil.
 */
public interface Supplier<T> {
    /**
     * Gets a result.
     *
     * @return a result
     */
    T get();
}
