/* Stand-in for the host agent's SDK. */
package org.zeroturnaround.javarebel.hibernate;

/** Builds a session factory anew. */
public interface Builder {
  Object build();
}
