// Stand-in for the build server host API (not the real host): string helpers.
package jetbrains.buildServer.util;

import java.util.Collection;
import java.util.UUID;

import com.intellij.util.Function;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StringUtil {
  public static boolean isEmpty(@Nullable String s) {
    return s == null || s.isEmpty();
  }

  public static boolean isEmptyOrSpaces(@Nullable String s) {
    return s == null || s.trim().isEmpty();
  }

  @NotNull
  public static String notNullize(@Nullable String s) {
    return s == null ? "" : s;
  }

  @NotNull
  public static String removeTailingSlash(@NotNull String s) {
    return s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
  }

  public static int parseInt(@Nullable String s, int defaultValue) {
    try {
      return s == null ? defaultValue : Integer.parseInt(s.trim());
    } catch (NumberFormatException e) {
      return defaultValue;
    }
  }

  public static boolean containsIgnoreCase(@NotNull String where, @NotNull String what) {
    return where.toLowerCase().contains(what.toLowerCase());
  }

  @NotNull
  public static <T> String join(@NotNull Collection<T> items, @NotNull Function<T, String> toString, @NotNull String separator) {
    StringBuilder result = new StringBuilder();
    String prefix = "";
    for (T item : items) {
      result.append(prefix).append(toString.fun(item));
      prefix = separator;
    }
    return result.toString();
  }

  @NotNull
  public static String generateUniqueHash() {
    return UUID.randomUUID().toString().replace("-", "");
  }
}
