package measurement.internal;

/**
 * Records throwables that were suppressed in favour of another one.
 */
public abstract class ThrowableSuppressor {

  /** Appends the {@code suppressed} to a list of exceptions that were suppressed in order to deliver the current one. */
  public abstract void addSuppressed(Throwable t, Throwable suppressed);
}
