/*
 * Accepts a value when at least one wrapped filter accepts it, testing them in iteration order and
 * stopping at the first match; an empty collection accepts nothing.
 */
package com.jetbrains.teamcity.ring.sync.data.util;

import java.util.Collection;

import jetbrains.buildServer.util.filters.Filter;

import org.jetbrains.annotations.NotNull;

public class OrFilter<T> implements Filter<T> {
  @NotNull private final Collection<? extends Filter<T>> myFilters;

  public OrFilter(@NotNull final Collection<? extends Filter<T>> filters) {
    myFilters = filters;
  }

  @Override
  public boolean accept(@NotNull final T data) {
    for (final Filter<T> filter : myFilters) {
      if (filter.accept(data)) {
        return true;
      }
    }
    return false;
  }
}
