/* Stand-in for the host agent's SDK. */
package org.zeroturnaround.javarebel;

import java.net.URL;

public interface ClassResourceSource {
  /** The class file of a class given by its dotted name, or null when it is not there. */
  URL getClassResource(String className);
}
