/* Stand-in for the host agent's SDK. */
package org.zeroturnaround.javarebel.reloadinfo;

public interface ClassStructureChangeDetector {
  boolean isStructureChanged(Class<?> current, Class<?> old);
}
