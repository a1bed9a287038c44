// Stand-in for the build server host API (not the real host): marks a member used from outside, with who uses it.
package jetbrains.buildServer;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target({ElementType.TYPE, ElementType.METHOD})
public @interface Used {
  String value();
}
