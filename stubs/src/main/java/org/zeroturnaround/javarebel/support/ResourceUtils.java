/* Stand-in for the host agent's SDK. */
package org.zeroturnaround.javarebel.support;

import java.net.URL;

public class ResourceUtils {
  public static boolean isFileURL(URL url) {
    return url != null && "file".equals(url.getProtocol());
  }
}
