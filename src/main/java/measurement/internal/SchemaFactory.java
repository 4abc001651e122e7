package measurement.internal;

/**
 * Factory interface for retrieving schemas.
 */
public interface SchemaFactory {

  /**
   * Returns a schema representing the given message type.
   */
  <T> com.google.android.gms.internal.measurement.b4_2<T> createSchema(Class<T> messageType);
}
