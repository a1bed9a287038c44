// Stand-in Hub server for local runs and tests (not Hub): filter queries such as "not is: banned and (group: Developers or login: bob)".
package standin.hub;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiPredicate;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

/**
 * Recursive descent: or := and ("or" and)*; and := unary ("and" unary)*;
 * unary := "not" unary | "(" or ")" | key ":" value. A value is a word, "quoted" or {braced}.
 * The result tests an item given as its (key, value) term test.
 */
final class HubQuery {
  private static final Pattern TOKEN = Pattern.compile("\\s*(\\(|\\)|:|\"[^\"]*\"|\\{[^}]*\\}|[^\\s():\"{}]+)");
  private final List<String> myTokens = new ArrayList<String>();
  private int myPos;

  private HubQuery(@NotNull String query) {
    Matcher m = TOKEN.matcher(query);
    int end = 0;
    while (m.find() && m.start() == end) {
      myTokens.add(m.group(1));
      end = m.end();
    }
    if (!query.substring(end).trim().isEmpty()) throw new IllegalArgumentException("Bad query at: " + query.substring(end));
  }

  /** IllegalArgumentException for a query that does not parse. */
  @NotNull
  static Predicate<BiPredicate<String, String>> parse(@NotNull String query) {
    HubQuery parser = new HubQuery(query);
    Predicate<BiPredicate<String, String>> result = parser.or();
    if (parser.myPos < parser.myTokens.size()) throw new IllegalArgumentException("Unexpected '" + parser.myTokens.get(parser.myPos) + "' in query: " + query);
    return result;
  }

  private Predicate<BiPredicate<String, String>> or() {
    Predicate<BiPredicate<String, String>> result = and();
    while (skip("or")) result = result.or(and());
    return result;
  }

  private Predicate<BiPredicate<String, String>> and() {
    Predicate<BiPredicate<String, String>> result = unary();
    while (skip("and")) result = result.and(unary());
    return result;
  }

  private Predicate<BiPredicate<String, String>> unary() {
    if (skip("not")) return unary().negate();
    if (skip("(")) {
      Predicate<BiPredicate<String, String>> result = or();
      if (!skip(")")) throw new IllegalArgumentException("Missing ')'");
      return result;
    }
    String key = next().toLowerCase();
    if (!skip(":")) throw new IllegalArgumentException("Missing ':' after " + key);
    String value = next();
    return term -> term.test(key, value);
  }

  private boolean skip(@NotNull String word) {
    if (myPos < myTokens.size() && myTokens.get(myPos).equalsIgnoreCase(word)) {
      myPos++;
      return true;
    }
    return false;
  }

  @NotNull
  private String next() {
    if (myPos >= myTokens.size()) throw new IllegalArgumentException("Unexpected end of query");
    String token = myTokens.get(myPos++);
    return token.startsWith("\"") || token.startsWith("{") ? token.substring(1, token.length() - 1) : token;
  }
}
