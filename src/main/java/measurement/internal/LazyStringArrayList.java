package measurement.internal;

import com.google.android.gms.internal.measurement.f3_2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.RandomAccess;

/**
 * An implementation of {@link LazyStringList} that wraps an ArrayList. Each element is stored
 * either as a String, as an {@code f3_2} byte string or as a byte array, and is converted to a
 * String when it is read. A converted value replaces the stored one when the conversion is
 * lossless.
 */
public final class LazyStringArrayList extends AbstractProtoList implements LazyStringList, RandomAccess {

  /**
   * Shared immutable empty list; it is frozen in the static block below, so any mutating call on
   * it fails in ensureIsMutable.
   */
  public static final LazyStringArrayList EMPTY = new LazyStringArrayList();

  static {
    EMPTY.makeImmutable();
  }

  /**
   * The stored elements; each one is a String, an {@code f3_2} or a byte array.
   */
  public final List<Object> list;

  /**
   * Constructs a new mutable {@link LazyStringArrayList} with default capacity.
   */
  public LazyStringArrayList() {
    this(10);
  }

  /**
   * Constructs a new mutable {@link LazyStringArrayList} with the provided
   * capacity.
   *
   * @param initialCapacity The initial capacity of the underlying array list.
   */
  public LazyStringArrayList(int initialCapacity) {
    this(new ArrayList<Object>(initialCapacity));
  }

  /**
   * Constructs a new mutable {@link LazyStringArrayList} backed by {@code list}. Each element in
   * the list may be a {@code String}, an {@code f3_2} or a byte array.
   */
  public LazyStringArrayList(ArrayList<Object> list) {
    this.list = list;
  }

  @Override
  public ExpandableList mutableCopyWithCapacity(int capacity) {
    if (capacity < size()) {
      throw new IllegalArgumentException();
    }

    ArrayList<Object> newList = new ArrayList<Object>(capacity);
    newList.addAll(list);
    return new LazyStringArrayList(newList);
  }

  @Override
  public void add(int index, Object element) {
    // The cast runs before the mutability check, so a non-String element throws ClassCastException
    // even on an immutable list.
    String s = (String) element;
    ensureIsMutable();
    list.add(index, s);
    modCount++;
  }

  @Override
  public boolean addAll(Collection c) {
    return addAll(size(), c);
  }

  @Override
  public boolean addAll(int index, Collection c) {
    ensureIsMutable();

    // A lazy source contributes its raw stored elements, so byte forms are copied as they are and
    // not converted to Strings.
    Collection collection = c instanceof LazyStringList
        ? ((LazyStringList) c).asUnmodifiableList() : c;
    boolean ret = list.addAll(index, collection);
    modCount++;
    return ret;
  }

  @Override
  public void clear() {
    ensureIsMutable();
    list.clear();
    modCount++;
  }

  /**
   * Reads convert byte forms to String; the stored element is replaced only when the conversion
   * round-trips, so later reads skip decoding.
   */
  @Override
  public Object get(int index) {
    Object o = list.get(index);
    if (o instanceof String) {
      return (String) o;
    } else if (o instanceof f3_2) {
      f3_2 bs = (f3_2) o;
      String s = bs.B();
      if (bs.D()) {
        // Writing back during a read does not bump modCount, so an open iterator is not
        // invalidated by a get.
        list.set(index, s);
      }
      return s;
    } else {
      byte[] ba = (byte[]) o;
      String s = BytesUtil.decodeUtf8(ba);
      // Invalid UTF-8 keeps the raw bytes so no information is lost; the decoded String is still
      // returned.
      if (BytesUtil.isValidUtf8(ba)) {
        list.set(index, s);
      }
      return s;
    }
  }

  @Override
  public void addBytes(f3_2 fs) {
    ensureIsMutable();
    list.add(fs);
    modCount++;
  }

  @Override
  public LazyStringList getUnmodifiableView() {
    if (isModifiable()) {
      return new UnmodifiableLazyStringList(this);
    } else {
      return this;
    }
  }

  @Override
  public List<?> asUnmodifiableList() {
    return Collections.unmodifiableList(list);
  }

  @Override
  public Object getRaw(int index) {
    return list.get(index);
  }

  @Override
  public Object remove(int index) {
    ensureIsMutable();
    Object ret = list.remove(index);
    modCount++;
    // The removed element is returned as a String whatever form it was stored in.
    return asString(ret);
  }

  @Override
  public Object set(int index, Object element) {
    String s = (String) element;

    ensureIsMutable();
    // Unlike add and remove, set does not change modCount.
    return asString(list.set(index, s));
  }

  @Override
  public int size() {
    return list.size();
  }

  /**
   * Converts any stored form to a String without caching; a value of any other type fails the byte
   * array cast.
   */
  public static String asString(Object o) {
    if (o instanceof String) {
      return (String) o;
    } else if (o instanceof f3_2) {
      f3_2 bs = (f3_2) o;
      return bs.B();
    } else {
      byte[] ba = (byte[]) o;
      return BytesUtil.decodeUtf8(ba);
    }
  }
}
