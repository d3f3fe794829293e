/* Stand-in for the host agent's SDK. */
package org.zeroturnaround.javarebel.watcher;

public interface Watcher {
  boolean hasChanged();
}
