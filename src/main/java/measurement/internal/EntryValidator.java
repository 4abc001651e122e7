package measurement.internal;

/**
 * Convenience class which validates entries.
 */
public final class EntryValidator {

  /**
   * Ensures that a key and a value are non-null.
   *
   * @param key the entry's key
   * @param value the entry's value
   *
   * @throws NullPointerException if {@code key} or {@code value} are null.
   */
  public static void checkKeyValueNotNull(Object key, Object value) {
    // The key is checked first, so with both null the message names the key.
    if (key == null) {
      throw new NullPointerException(
          "null key in entry: null=" + String.valueOf(value));
    } else if (value == null) {
      throw new NullPointerException(
          "null value in entry: " + String.valueOf(key) + "=null");
    }
  }
}
