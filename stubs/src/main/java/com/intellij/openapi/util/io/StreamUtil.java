// Stand-in for the util library (not the real one): stream copying.
package com.intellij.openapi.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtil {
  public static int copyStreamContent(InputStream in, OutputStream out) throws IOException {
    byte[] buf = new byte[8192];
    int total = 0;
    int n;
    while ((n = in.read(buf)) > 0) {
      out.write(buf, 0, n);
      total += n;
    }
    return total;
  }
}
