/* Stand-in for the host agent's SDK. */
package org.zeroturnaround.javarebel.hibernate;

import org.zeroturnaround.javarebel.watcher.Watcher;

public interface WatchableBuilder extends Builder {
  Watcher getWatcher();
}
