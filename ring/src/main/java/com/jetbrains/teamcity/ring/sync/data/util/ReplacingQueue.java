/*
 * A blocking queue that holds at most one element: adding replaces whatever is held, so only the
 * newest value waits to be taken. The element sits in an AtomicReference, so the non-blocking
 * calls need no lock. A separate monitor exists only so that blocking takers can wait and be woken
 * by add, which every insert path calls. Inserts never block or fail, so capacity is reported as
 * unbounded.
 */
package com.jetbrains.teamcity.ring.sync.data.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class ReplacingQueue<E> implements BlockingQueue<E> {
  @NotNull private final AtomicReference<E> myElement = new AtomicReference<E>(null);
  @NotNull private final Object myLock = new Object();

  public boolean add(@Nullable E e) {
    if (e == null) {
      throw new NullPointerException();
    } else {
      try {
        // Returns false when the new element equals the one it replaced, so callers learn whether
        // the held value changed; null is rejected because null marks the queue as empty.
        return !e.equals(myElement.getAndSet(e));
      } finally {
        // doTake polls and waits while holding this lock. If an element lands between a taker's
        // failed poll and its wait, this notify blocks until the taker is waiting, so the wake-up
        // is never lost.
        synchronized (myLock) {
          myLock.notifyAll();
        }
      }
    }
  }

  public boolean offer(@Nullable E e) {
    add(e);
    return true;
  }

  @NotNull
  public E remove() {
    return notNullize(poll());
  }

  @Nullable
  public E poll() {
    // Reading and clearing happen in one atomic step, so two concurrent pollers never both receive
    // the same element.
    return myElement.getAndSet(null);
  }

  @NotNull
  public E element() {
    return notNullize(peek());
  }

  @Nullable
  public E peek() {
    return myElement.get();
  }

  @NotNull
  private static <E> E notNullize(@Nullable E e) {
    if (e == null) {
      throw new NoSuchElementException();
    } else {
      return e;
    }
  }

  public void put(@Nullable E e) {
    add(e);
  }

  /**
   * The timeout is ignored because offer never blocks.
   */
  public boolean offer(@Nullable E e, long timeout, @Nullable TimeUnit unit) {
    return offer(e);
  }

  @NotNull
  public E take() throws InterruptedException {
    return doTake(null);
  }

  @Nullable
  public E poll(long timeout, @NotNull TimeUnit unit) throws InterruptedException {
    return doTake(System.currentTimeMillis() + unit.toMillis(timeout));
  }

  @Contract("null -> !null")
  private E doTake(@Nullable Long deadline) throws InterruptedException {
    synchronized (myLock) {
      E e;
      while ((e = poll()) == null) {
        if (deadline == null) {
          myLock.wait();
        } else {
          // Example: with 500 ms left and a wake-up after 200 ms with nothing held, the loop waits
          // the remaining 300 ms. Once no time remains, one last poll returns the element or null.
          final long timeout = deadline - System.currentTimeMillis();
          if (timeout > 0) {
            myLock.wait(timeout);
          } else {
            return poll();
          }
        }
      }
      return e;
    }
  }

  public int remainingCapacity() {
    return Integer.MAX_VALUE;
  }

  public boolean remove(@Nullable Object o) {
    return o != null && removeAll(Collections.singleton(o));
  }

  public boolean containsAll(@NotNull Collection<?> c) {
    final Set<Object> set = new HashSet<Object>(c);
    // True only when c holds exactly one distinct value equal to the current element; an empty c
    // gives false.
    return set.size() == 1 && set.contains(peek());
  }

  public boolean addAll(@NotNull Collection<? extends E> c) {
    boolean result = false;
    for (final E e : c) {
      // Each add replaces the previous element, so only c's last element remains; the result is
      // true if any add changed the held value.
      if (add(e)) {
        result = true;
      }
    }
    return result;
  }

  public boolean removeAll(@NotNull Collection<?> c) {
    return doRemoveAll(c, false);
  }

  public boolean retainAll(@NotNull Collection<?> c) {
    return doRemoveAll(c, true);
  }

  /**
   * The retain flag inverts the test: without it the element is cleared when c contains it, with
   * it when c does not. The compare-and-set loop re-tests an element that was replaced between
   * peek and clear, instead of clearing it unchecked.
   */
  private boolean doRemoveAll(@NotNull final Collection<?> c, final boolean retain) {
    E e;
    do {
      e = peek();
      if (e == null || c.contains(e) == retain) {
        return false;
      }
    } while (!myElement.compareAndSet(e, null));
    return true;
  }

  public void clear() {
    poll();
  }

  public int size() {
    return isEmpty() ? 0 : 1;
  }

  public boolean isEmpty() {
    return peek() == null;
  }

  public boolean contains(@Nullable Object o) {
    return o != null && o.equals(peek());
  }

  @NotNull
  public Iterator<E> iterator() {
    return new ReplacingQueueIterator();
  }

  @NotNull
  public Object[] toArray() {
    final E e = peek();
    return e == null ? new Object[0] : new Object[]{e};
  }

  @NotNull
  public <T> T[] toArray(@NotNull T[] a) {
    final Object[] objects = toArray();
    if (a.length == 0) {
      // A zero-length array is replaced by a new one of the same runtime type; otherwise the
      // element is copied into a, followed by a null when room remains.
      return (T[]) Arrays.copyOf(objects, objects.length, a.getClass());
    } else {
      System.arraycopy(objects, 0, a, 0, objects.length);
      if (a.length > objects.length) {
        a[objects.length] = null;
      }
      return a;
    }
  }

  public int drainTo(@Nullable Collection<? super E> c) {
    if (c == null) {
      throw new NullPointerException();
    } else if (c == this) {
      throw new IllegalArgumentException();
    } else {
      final E e = poll();
      // The element is removed from the queue even if c.add rejects it, in which case 0 is
      // reported.
      return e == null ? 0 : (c.add(e) ? 1 : 0);
    }
  }

  public int drainTo(@Nullable Collection<? super E> c, int maxElements) {
    if (maxElements < 1) {
      return 0;
    } else {
      // At most one element exists, so any positive limit behaves like the unlimited drain.
      return drainTo(c);
    }
  }

  private class ReplacingQueueIterator implements Iterator<E> {
    @Nullable
    private E myNext;
    private boolean myChecked = false;

    /**
     * The element is read once on the first call and later calls return false, so iteration yields
     * at most one element.
     */
    public boolean hasNext() {
      if (myChecked) {
        return false;
      }
      myChecked = true;
      myNext = peek();
      return myNext != null;
    }

    @NotNull
    public E next() {
      if (myNext == null) {
        throw new NoSuchElementException();
      } else {
        return myNext;
      }
    }

    public void remove() {
      if (myNext == null) {
        throw new IllegalStateException();
      }
      // Clears the queue only while it still holds an equal element; a replacement added since
      // hasNext stays in place.
      ReplacingQueue.this.remove(myNext);
      myNext = null;
    }
  }
}
