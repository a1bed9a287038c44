// Stand-in for the Hub client library (not the real one): a base64 "data:" URI of a stream's content.
package com.intellij.hub.core.data.uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;

import com.intellij.openapi.util.io.StreamUtil;
import org.jetbrains.annotations.NotNull;

public class DataURI {
  @NotNull private final String myDataURI;

  public DataURI(@NotNull String mimeType, @NotNull InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try {
      StreamUtil.copyStreamContent(in, out);
    } finally {
      in.close();
    }
    myDataURI = "data:" + mimeType + ";base64," + Base64.getEncoder().encodeToString(out.toByteArray());
  }

  @NotNull
  public String getDataURI() {
    return myDataURI;
  }
}
