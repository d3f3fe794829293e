package org.zeroturnaround.javarebel.integration.hibernate5.cbp;

import javassist.ClassPool;
import javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/** Makes a new proxy class for a reloaded entity class instead of reusing the cached one. */
public class JavassistProxyFactoryCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.getDeclaredMethod("buildJavassistProxyFactory", new CtClass[] {cp.get("java.lang.Class"), cp.get("java.lang.Class[]")}).insertAfter("$_.setUseCache(false);");
  }
}
