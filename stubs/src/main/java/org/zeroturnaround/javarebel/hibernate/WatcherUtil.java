/* Stand-in for the host agent's SDK. */
package org.zeroturnaround.javarebel.hibernate;

import java.io.File;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.zeroturnaround.javarebel.watcher.Watcher;

public class WatcherUtil {
  /** hasChanged() is true once after a file under the directories is added or removed. */
  public static Watcher makeWatcher(Collection<File> dirs) {
    List<File> roots = List.copyOf(dirs);
    return new Watcher() {
      private Set<String> last = scan(roots);

      public synchronized boolean hasChanged() {
        Set<String> now = scan(roots);
        boolean changed = !now.equals(last);
        last = now;
        return changed;
      }
    };
  }

  private static Set<String> scan(List<File> roots) {
    Set<String> files = new HashSet<>();
    for (File root : roots) {
      add(root, files);
    }
    return files;
  }

  private static void add(File file, Set<String> files) {
    File[] children = file.listFiles();
    if (children == null) {
      files.add(file.getPath());
    } else {
      for (File child : children) {
        add(child, files);
      }
    }
  }
}
