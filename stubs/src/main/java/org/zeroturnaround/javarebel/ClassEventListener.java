/* Stand-in for the host agent's SDK. */
package org.zeroturnaround.javarebel;

public interface ClassEventListener {
  int EVENT_RELOADED = 0;

  void onClassEvent(int eventType, Class<?> klass) throws Exception;

  int priority();
}
