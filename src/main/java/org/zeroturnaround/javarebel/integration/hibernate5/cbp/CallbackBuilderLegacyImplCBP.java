/*
 * Javassist class bytecode processor whose process override leaves the class it receives
 * unchanged, adding no interface, field or method.
 */
package org.zeroturnaround.javarebel.integration.hibernate5.cbp;

import javassist.ClassPool;
import javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * TODO
 */
public class CallbackBuilderLegacyImplCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
  }
}
