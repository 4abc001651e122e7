package measurement.internal;

import com.google.android.gms.internal.measurement.d2_2;

import java.util.NoSuchElementException;

public abstract class IndexedListIterator<E> extends ListIteratorBase<E> {

  public final int size;
  public int index;

  /**
   * Creates a list iterator with the specified initial position.
   *
   * @param size the size of the list or view being iterated
   * @param position the position in the list(view) to begin iteration; i.e.,
   *        the number passed to the first call to next()
   */
  public IndexedListIterator(int size, int position) {
    // position must be within 0..size inclusive; position equal to size starts the iterator at the
    // end.
    d2_2.g(position, size);
    this.size = size;
    this.index = position;
  }

  @Override
  public final boolean hasNext() {
    return index < size;
  }

  @Override
  public final boolean hasPrevious() {
    return index > 0;
  }

  /**
   * Returns the element with the specified index. This method is called by
   * {@code next()} and {@code previous()}.
   *
   * @param index the index of the element to be returned
   * @return the element with the specified position in the list
   */
  public abstract E elementAt(int index);

  @Override
  public final E next() {
    if (!hasNext()) {
      throw new NoSuchElementException();
    }
    return elementAt(index++);
  }

  @Override
  public final int nextIndex() {
    return index;
  }

  @Override
  public final E previous() {
    if (!hasPrevious()) {
      throw new NoSuchElementException();
    }
    return elementAt(--index);
  }

  @Override
  public final int previousIndex() {
    // This is -1 at the start of the list, as ListIterator requires.
    return index - 1;
  }
}
