// Stand-in for the util library (not the real one): string helpers.
package com.intellij.openapi.util.text;

import java.util.Collection;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StringUtil {
  @Contract("null -> true")
  public static boolean isEmptyOrSpaces(@Nullable String s) {
    return s == null || s.trim().isEmpty();
  }

  @NotNull
  public static String join(@NotNull Collection<String> strings, @NotNull String separator) {
    StringBuilder sb = new StringBuilder();
    for (String s : strings) {
      // The separator goes in only once the builder is non-empty, so leading empty strings get
      // none, and a null is appended as "null"; IntelliJ's join skips nulls and separates every
      // other item.
      if (sb.length() > 0) sb.append(separator);
      sb.append(s);
    }
    return sb.toString();
  }
}
