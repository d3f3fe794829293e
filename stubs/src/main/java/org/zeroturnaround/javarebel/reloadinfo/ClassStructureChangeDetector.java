/* Stand-in for the host agent's SDK (the real host is a commercial agent that is not rebuilt here). */
package org.zeroturnaround.javarebel.reloadinfo;

public interface ClassStructureChangeDetector {
  boolean isStructureChanged(Class<?> current, Class<?> old);
}
