// Stand-in for the util library (not the real one): a one-argument function.
package com.intellij.util;

public interface Function<P, R> {
  R fun(P param);
}
