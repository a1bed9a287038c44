/*
 * Wraps a Hub id string that may be linked to a main id, of which it is then an alias. The
 * factories return null for null, empty or whitespace-only input and trim anything else, so each
 * instance holds a non-blank, trimmed id. Equality and hashing ignore case and ignore the main id.
 */
package com.jetbrains.teamcity.ring;

import com.intellij.openapi.util.text.StringUtil;

import jetbrains.jetpass.api.IdItem;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RingId {

  @NotNull
  private final String myId;
  @Nullable
  private final RingId myMainId;

  @Contract("null -> null; !null -> !null")
  public static RingId createFrom(@Nullable IdItem idItem) {
    if (idItem == null) return null;

    RingId result = createFrom(idItem.getId());
    if (result == null) {
      // an item without a usable id still yields a non-null placeholder id
      result = new RingId("INVALID_ID", null);
    }
    return result;
  }

  @Contract("null -> null")
  public static RingId createFrom(@Nullable String id) {
    return createFrom(id, null);
  }

  @Contract("null, _ -> null")
  public static RingId createFrom(@Nullable String id, @Nullable RingId mainId) {
    return StringUtil.isEmptyOrSpaces(id) ? null : new RingId(id.trim(), mainId);
  }

  private RingId(@NotNull String id, @Nullable RingId mainId) {
    // A main id must not itself be an alias, so alias links stay one level deep. Passing an alias
    // here throws IllegalArgumentException.
    if (mainId != null && mainId.isAlias()) throw new IllegalArgumentException();

    myId = id;
    myMainId = mainId;
  }

  @NotNull
  public String getId() {
    return myId;
  }

  public boolean isAlias() {
    // An id whose main id has the same text, ignoring case, is not an alias. For example, "abc"
    // with main "ABC" gives false, and "abc" with main "xyz" gives true.
    return myMainId != null && !myId.equalsIgnoreCase(myMainId.myId);
  }

  @NotNull
  public RingId getMainId() {
    return myMainId != null ? myMainId : this;
  }

  @Override
  public boolean equals(Object that) {
    return this == that || that instanceof RingId && myId.equalsIgnoreCase(((RingId)that).myId);
  }

  @Override
  public int hashCode() {
    // Lower-casing keeps the hash consistent with the case-insensitive equals.
    return myId.toLowerCase().hashCode();
  }

  @Override
  public String toString() {
    // For example, "abc" with main "xyz" prints as "abc[xyz]".
    return myId + (myMainId == null ? "" : "[" + myMainId + "]");
  }
}
