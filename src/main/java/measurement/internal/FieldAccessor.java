package measurement.internal;

/**
 * Operates on a field of a message at a given offset. Two shared instances are available.
 */
public abstract class FieldAccessor {

  public FieldAccessor() {}

  /**
   * The marker argument is ignored; this is the same as the no-argument constructor.
   */
  public FieldAccessor(FieldAccessorMarker marker) {
    this();
  }

  public static FieldAccessor getUnsafeInstance() {
    return unsafeInstance;
  }

  public static FieldAccessor getReflectionInstance() {
    return reflectionInstance;
  }

  public abstract void clearField(Object message, long offset);

  public abstract <L> void copyField(Object message, Object otherMessage, long offset);

  /**
   * Both shared instances are created once when the class is initialized; the getters return these
   * same objects.
   */
  public static final FieldAccessor unsafeInstance = new UnsafeFieldAccessor(null);
  public static final FieldAccessor reflectionInstance = new ReflectionFieldAccessor(null);
}
