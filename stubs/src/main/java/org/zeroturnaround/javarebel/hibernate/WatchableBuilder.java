/* Stand-in for the host agent's SDK (the real host is a commercial agent that is not rebuilt here). */
package org.zeroturnaround.javarebel.hibernate;

import org.zeroturnaround.javarebel.watcher.Watcher;

public interface WatchableBuilder extends Builder {
  Watcher getWatcher();
}
