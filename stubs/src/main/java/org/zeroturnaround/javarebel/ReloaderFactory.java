/* Stand-in for the host agent's SDK. */
package org.zeroturnaround.javarebel;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import com.google.common.collect.MapMaker;

/** Keeps the listeners of each class; the agent calls them after it redefines that class. */
public class ReloaderFactory {
  private static final ReloaderFactory INSTANCE = new ReloaderFactory();
  private final Map<Class<?>, List<ClassEventListener>> listeners = new MapMaker().weakKeys().makeMap();

  public static ReloaderFactory getInstance() {
    return INSTANCE;
  }

  public void addClassReloadListener(Class<?> klass, ClassEventListener listener) {
    List<ClassEventListener> list = listeners.computeIfAbsent(klass, k -> new CopyOnWriteArrayList<>());
    if (!list.contains(listener)) {
      list.add(listener);
    }
  }

  void fireReloaded(Class<?> klass) {
    for (ClassEventListener listener : listeners.getOrDefault(klass, List.of())) {
      try {
        listener.onClassEvent(ClassEventListener.EVENT_RELOADED, klass);
      } catch (Exception e) {
        LoggerFactory.getLogger("host").error("Listener of {} failed", klass.getName(), e);
      }
    }
  }
}
