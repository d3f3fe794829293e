/* Stand-in for the host agent's SDK (the real host is a commercial agent that is not rebuilt here). */
package org.zeroturnaround.javarebel.hibernate;

/** Builds a session factory anew. */
public interface Builder {
  Object build();
}
