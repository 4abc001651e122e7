package measurement.internal;

/**
 * Information about a message: its default instance, an encoded info string and the objects the
 * info string refers to.
 */
public final class RawMessageInfo implements MessageInfo {

  public final com.google.android.gms.internal.measurement.w3_2 defaultInstance;
  public final int flags;
  public final String info;
  public final Object[] objects;

  public RawMessageInfo(com.google.android.gms.internal.measurement.w3_2 defaultInstance,
      String info, Object[] objects) {
    this.defaultInstance = defaultInstance;
    this.info = info;
    this.objects = objects;

    // The flags are stored in 13-bit chunks in chars at or above 0xD800; the first smaller char
    // holds the last chunk.
    int position = 0;
    // Single-char case: a first char below 0xD800 holds all the flags.
    char next = info.charAt(position++);
    if (next < 0xD800) {
      flags = next;
    } else {
      // Each high char adds 13 bits. Example: chars 0xD805 then 0x0002 give 5 | (2 << 13) = 16389.
      int result = next & 0x1FFF;
      int shift = 13;
      while ((next = info.charAt(position++)) >= 0xD800) {
        result |= (next & 0x1FFF) << shift;
        shift += 13;
      }
      flags = result | (next << shift);
    }
  }

  @Override
  public int getSyntax() {
    // Bit 0 set means proto2; otherwise proto3.
    return (flags & 0x1) == 0x1 ? MessageSyntax.PROTO2 : MessageSyntax.PROTO3;
  }

  @Override
  public boolean isMessageSet() {
    return (flags & 0x2) == 0x2;
  }

  @Override
  public com.google.android.gms.internal.measurement.w3_2 getDefaultInstance() {
    return defaultInstance;
  }

  public String getInfo() {
    return info;
  }

  public Object[] getObjects() {
    return objects;
  }
}
