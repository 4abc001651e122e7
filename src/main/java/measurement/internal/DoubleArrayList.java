package measurement.internal;

import java.util.Arrays;
import java.util.Collection;
import java.util.RandomAccess;

public final class DoubleArrayList extends AbstractProtoList implements DoubleList, RandomAccess {

  /**
   * The backing store for the list.
   */
  public double[] values;

  /**
   * The size of the list distinct from the length of the array. That is, it is the index of the
   * next element to be added.
   */
  public int size;

  static {
    // This builds and freezes an empty instance but keeps no reference to it.
    new DoubleArrayList(new double[0], 0).makeImmutable();
  }

  public DoubleArrayList() {
    // Default capacity is 10, with size 0.
    this(new double[10], 0);
  }

  /** Constructs a new mutable {@code DoubleArrayList} backed by {@code other} and holding {@code size} elements. */
  public DoubleArrayList(double[] other, int size) {
    values = other;
    this.size = size;
  }

  @Override
  public void removeRange(int fromIndex, int toIndex) {
    ensureIsMutable();

    if (toIndex < fromIndex) {
      throw new IndexOutOfBoundsException("toIndex < fromIndex");
    }

    // Elements from toIndex on shift left to fromIndex; the bounds are not checked beyond
    // ordering.
    System.arraycopy(values, toIndex, values, fromIndex, size - toIndex);
    size -= (toIndex - fromIndex);
    modCount++;
  }

  @Override
  public ExpandableList mutableCopyWithCapacity(int capacity) {
    if (capacity < size) {
      throw new IllegalArgumentException();
    }

    return new DoubleArrayList(Arrays.copyOf(values, capacity), size);
  }

  @Override
  public Object set(int index, Object element) {
    // The value is unboxed before the mutability check, so a null or non-Double element fails
    // first.
    double val = (Double) element;
    ensureIsMutable();
    ensureIndexInRange(index);
    double previousValue = values[index];
    values[index] = val;
    return previousValue;
  }

  @Override
  public boolean add(Object element) {
    double val = (Double) element;
    addDouble(val);
    return true;
  }

  @Override
  public void add(int index, Object element) {
    double val = (Double) element;
    ensureIsMutable();
    if (index < 0 || index > size) {
      throw new IndexOutOfBoundsException(makeOutOfBoundsMessage(index));
    }

    // Spare capacity lets the tail shift in place; otherwise one grow-and-copy leaves a gap at
    // index.
    if (size < values.length) {
      // Shift everything over to make room
      System.arraycopy(values, index, values, index + 1, size - index);
    } else {
      // Resize to 1.5x the size
      int length = ((size * 3) / 2) + 1;
      double[] newValues = new double[length];

      // Copy the first part directly
      System.arraycopy(values, 0, newValues, 0, index);

      // Copy the rest shifted over by one to make room for the new value
      System.arraycopy(values, index, newValues, index + 1, size - index);
      values = newValues;
    }

    values[index] = val;
    size++;
    modCount++;
  }

  @Override
  public boolean addAll(Collection collection) {
    ensureIsMutable();
    BytesUtil.checkNotNull(collection);

    // We specialize when adding another instance of DoubleArrayList to avoid
    // boxing elements.
    if (!(collection instanceof DoubleArrayList)) {
      return super.addAll(collection);
    }

    DoubleArrayList list = (DoubleArrayList) collection;
    if (list.size == 0) {
      return false;
    }

    // Guards the int sum: if size + list.size would pass Integer.MAX_VALUE, OutOfMemoryError is
    // thrown.
    int overflow = Integer.MAX_VALUE - size;
    if (overflow < list.size) {
      // We can't actually represent a list this large.
      throw new OutOfMemoryError();
    }

    int newSize = size + list.size;
    if (newSize > values.length) {
      // Grows to exactly the new size, with no spare room for later adds.
      values = Arrays.copyOf(values, newSize);
    }

    System.arraycopy(list.values, 0, values, size, list.size);
    size = newSize;
    modCount++;
    return true;
  }

  @Override
  public Object remove(int index) {
    ensureIsMutable();
    ensureIndexInRange(index);
    double value = values[index];
    // Removing the last element needs no shift.
    if (index < size - 1) {
      System.arraycopy(values, index + 1, values, index, size - index - 1);
    }
    size--;
    modCount++;
    return value;
  }

  @Override
  public boolean contains(Object o) {
    return indexOf(o) != -1;
  }

  @Override
  public int indexOf(Object o) {
    if (!(o instanceof Double)) {
      return -1;
    }

    double d = (Double) o;
    int n = size();
    for (int i = 0; i < n; i++) {
      // Uses == so NaN is never found and 0.0 matches -0.0, unlike equals, which compares bits.
      if (values[i] == d) {
        return i;
      }
    }
    return -1;
  }

  @Override
  public int size() {
    return size;
  }

  @Override
  public Object get(int index) {
    ensureIndexInRange(index);
    return values[index];
  }

  public void addDouble(double element) {
    ensureIsMutable();
    // Same 1.5x + 1 growth as add at an index; example: 4 grows to 7.
    if (size == values.length) {
      // Resize to 1.5x the size
      int length = ((size * 3) / 2) + 1;
      double[] newValues = new double[length];
      System.arraycopy(values, 0, newValues, 0, size);
      values = newValues;
    }

    values[size++] = element;
  }

  public void ensureIndexInRange(int index) {
    if (index < 0 || index >= size) {
      throw new IndexOutOfBoundsException(makeOutOfBoundsMessage(index));
    }
  }

  public String makeOutOfBoundsMessage(int index) {
    return "Index:" + index + ", Size:" + size;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Other lists are compared element by element through the inherited equals.
    if (!(o instanceof DoubleArrayList)) {
      return super.equals(o);
    }
    DoubleArrayList other = (DoubleArrayList) o;
    if (size != other.size) {
      return false;
    }

    final double[] arr = other.values;
    for (int i = 0; i < size; i++) {
      // Bit comparison makes NaN equal to itself and 0.0 differ from -0.0, matching Double.equals.
      if (Double.doubleToLongBits(values[i]) != Double.doubleToLongBits(arr[i])) {
        return false;
      }
    }
    return true;
  }

  @Override
  public int hashCode() {
    int result = 1;
    for (int i = 0; i < size; i++) {
      // Uses the same bits as equals, so equal lists hash alike.
      long bits = Double.doubleToLongBits(values[i]);
      result = (31 * result) + BytesUtil.hashLong(bits);
    }
    return result;
  }
}
