package com.jetbrains.teamcity.ring;

import com.intellij.openapi.util.text.StringUtil;

import jetbrains.jetpass.api.IdItem;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Ids compare and hash ignoring case; an alias points at a main id, which may not itself be an
 * alias.
 */
public class RingId {
  @NotNull
  private final String myId;
  @Nullable
  private final RingId myMainId;

  @Contract("null -> null; !null -> !null")
  public static RingId createFrom(@Nullable IdItem idItem) {
    if (idItem == null) {
      return null;
    } else {
      RingId ringId = createFrom(idItem.getId());
      // A non-null item with a blank id still gets a placeholder id, keeping the non-null
      // contract.
      return ringId == null ? new RingId("INVALID_ID", null) : ringId;
    }
  }

  @Contract("null -> null")
  public static RingId createFrom(@Nullable String id) {
    return createFrom(id, null);
  }

  @Contract("null, _ -> null")
  public static RingId createFrom(@Nullable String id, @Nullable RingId mainId) {
    // Blank or whitespace-only ids give null; others are trimmed, so " a1 " becomes "a1".
    return StringUtil.isEmptyOrSpaces(id) ? null : new RingId(id.trim(), mainId);
  }

  private RingId(@NotNull String id, @Nullable RingId mainId) {
    if (mainId != null && mainId.isAlias()) {
      throw new IllegalArgumentException();
    } else {
      this.myId = id;
      this.myMainId = mainId;
    }
  }

  @NotNull
  public String getId() {
    return this.myId;
  }

  public boolean isAlias() {
    // A main id differing only in case does not make this an alias.
    return this.myMainId != null && !this.myId.equalsIgnoreCase(this.myMainId.myId);
  }

  @NotNull
  public RingId getMainId() {
    RingId mainId = this.myMainId == null ? this : this.myMainId;
    return mainId;
  }

  public boolean equals(Object that) {
    return this == that || that instanceof RingId && this.myId.equalsIgnoreCase(((RingId)that).myId);
  }

  /**
   * Lower-casing keeps hashCode in step with the case-insensitive equals.
   */
  public int hashCode() {
    return this.myId.toLowerCase().hashCode();
  }

  public String toString() {
    return this.myId + (this.myMainId == null ? "" : "[" + this.myMainId + "]");
  }
}
