/* Stand-in for the host agent's SDK. */
package org.zeroturnaround.javarebel.integration.support;

import javassist.ClassPool;
import javassist.CtClass;

/** Patches one class as it loads; the pool sees the class loader that loads it. */
public abstract class JavassistClassBytecodeProcessor {
  public abstract void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception;
}
