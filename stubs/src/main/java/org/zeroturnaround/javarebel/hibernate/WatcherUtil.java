/* Stand-in for the host agent's SDK. */
package org.zeroturnaround.javarebel.hibernate;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.zeroturnaround.javarebel.watcher.Watcher;

public class WatcherUtil {
  /** hasChanged() is true once after a file under the directories is added, changed or removed. */
  public static Watcher makeWatcher(Collection<File> dirs) {
    List<File> roots = List.copyOf(dirs);
    return new Watcher() {
      private Map<String, Long> last = scan(roots);

      public synchronized boolean hasChanged() {
        Map<String, Long> now = scan(roots);
        boolean changed = !now.equals(last);
        last = now;
        return changed;
      }
    };
  }

  private static Map<String, Long> scan(List<File> roots) {
    Map<String, Long> files = new HashMap<>();
    for (File root : roots) {
      add(root, files);
    }
    return files;
  }

  private static void add(File file, Map<String, Long> files) {
    File[] children = file.listFiles();
    if (children == null) {
      files.put(file.getPath(), file.lastModified());
    } else {
      for (File child : children) {
        add(child, files);
      }
    }
  }
}
