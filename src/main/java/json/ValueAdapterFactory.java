package json;

import reflect.TypeToken;

/**
 * Given the mapper and a requested type, supplies an adapter for that type.
 */
public interface ValueAdapterFactory {

    <T> ValueAdapter<T> create(JsonMapper gson, TypeToken<T> type);
}
