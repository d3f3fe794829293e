/* Stand-in for the host agent's SDK. */
package org.zeroturnaround.javarebel;

import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public interface Integration {
  void addIntegrationProcessor(ClassLoader cl, String className, JavassistClassBytecodeProcessor processor);

  void addIntegrationProcessor(ClassLoader cl, String[] classNames, JavassistClassBytecodeProcessor processor);

  void addIntegrationProcessor(String className, JavassistClassBytecodeProcessor processor);
}
