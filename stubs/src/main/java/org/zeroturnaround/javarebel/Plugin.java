/* Stand-in for the host agent's SDK. */
package org.zeroturnaround.javarebel;

public interface Plugin {
  void preinit();
  boolean checkDependencies(ClassLoader cl, ClassResourceSource crs);
  String getId();
  String getName();
  String getDescription();
  String getAuthor();
  String getWebsite();
}
