/* Stand-in for the host agent's SDK. */
package org.zeroturnaround.javarebel.integration.util;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Set;

import com.google.common.collect.MapMaker;
import org.zeroturnaround.javarebel.ClassEventListener;

public class WeakUtil {
  /** Holds its elements weakly and compares them by identity. */
  public static <T> Set<T> createWeakIdentityHashSet() {
    return Collections.newSetFromMap(new MapMaker().weakKeys().makeMap());
  }

  /** A listener that holds the given one weakly and does nothing once it is collected. */
  public static ClassEventListener weakCEL(ClassEventListener listener) {
    WeakReference<ClassEventListener> ref = new WeakReference<>(listener);
    int priority = listener.priority();
    return new ClassEventListener() {
      public void onClassEvent(int eventType, Class<?> klass) throws Exception {
        ClassEventListener target = ref.get();
        if (target != null) {
          target.onClassEvent(eventType, klass);
        }
      }

      public int priority() {
        return priority;
      }
    };
  }
}
