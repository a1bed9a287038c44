// Stand-in for the util library (not the real one): an immutable pair.
package com.intellij.openapi.util;

public class Pair<A, B> {
  private final A myFirst;
  private final B mySecond;

  private Pair(A first, B second) {
    myFirst = first;
    mySecond = second;
  }

  public static <A, B> Pair<A, B> create(A first, B second) {
    return new Pair<A, B>(first, second);
  }

  public A getFirst() {
    return myFirst;
  }

  public B getSecond() {
    return mySecond;
  }
}
