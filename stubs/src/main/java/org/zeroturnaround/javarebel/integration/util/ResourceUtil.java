/* Stand-in for the host agent's SDK. */
package org.zeroturnaround.javarebel.integration.util;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;

public class ResourceUtil {
  public static File getFileFromURL(URL url) {
    try {
      return new File(url.toURI());
    } catch (URISyntaxException | IllegalArgumentException e) {
      return new File(url.getPath());
    }
  }
}
