/* Stand-in for the host agent's SDK. */
package org.zeroturnaround.javarebel.integration.generic;

public interface UpdateChecker {
  boolean updated();
}
