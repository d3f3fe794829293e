/* Stand-in for the host agent's SDK. */
package org.zeroturnaround.javarebel.reloadinfo;

import java.util.Map;

import com.google.common.collect.MapMaker;
import org.zeroturnaround.javarebel.Agent;
import org.zeroturnaround.javarebel.watcher.Watcher;

/** Records each reloaded class with the version it had at the last rebuild. */
public class ClassStructureMonitor {
  private final ClassStructureChangeDetector detector;
  private final Map<Class<?>, Class<?>> reloaded = new MapMaker().weakKeys().makeMap();

  public ClassStructureMonitor(ClassStructureChangeDetector detector) {
    this.detector = detector;
  }

  public void classReloaded(Class<?> klass) {
    byte[] old = Agent.previousVersion(klass);
    if (old != null && !reloaded.containsKey(klass)) {
      reloaded.put(klass, new ClassLoader(klass.getClassLoader()) {
        Class<?> define() {
          return defineClass(klass.getName(), old, 0, old.length);
        }
      }.define());
    }
  }

  public boolean isChanged(Watcher watcher) {
    boolean changed = watcher != null && watcher.hasChanged();
    for (Map.Entry<Class<?>, Class<?>> e : reloaded.entrySet()) {
      changed = changed || detector.isStructureChanged(e.getKey(), e.getValue());
    }
    return changed;
  }

  public void updateLastReloadIdToCurrent() {
    reloaded.clear();
  }
}
