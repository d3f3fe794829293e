/* Stand-in for the host agent's SDK. */
package org.zeroturnaround.javarebel.integration.monitor;

import java.io.IOException;
import java.net.URL;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import com.google.common.collect.MapMaker;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;
import org.zeroturnaround.javarebel.support.ResourceUtils;

/** Resources registered for an owner, each with the last-modified time it was seen with. */
public class MonitoredResourceManager {
  private static final Map<Object, Map<URL, Long>> resources = new MapMaker().weakKeys().makeMap();

  public static void register(Object owner, URL resource) {
    resources.computeIfAbsent(owner, k -> new ConcurrentHashMap<>()).putIfAbsent(resource, lastModified(resource));
  }

  /** The resources of the owner changed since the last call. */
  public static Set<String> modified(Object owner) {
    Set<String> changed = new TreeSet<>();
    for (Map.Entry<URL, Long> e : resources.getOrDefault(owner, Map.of()).entrySet()) {
      long now = lastModified(e.getKey());
      if (now != e.getValue()) {
        e.setValue(now);
        changed.add(e.getKey().toString());
      }
    }
    return changed;
  }

  private static long lastModified(URL url) {
    if (ResourceUtils.isFileURL(url)) {
      return ResourceUtil.getFileFromURL(url).lastModified();
    }
    try {
      return url.openConnection().getLastModified();
    } catch (IOException e) {
      return 0;
    }
  }
}
