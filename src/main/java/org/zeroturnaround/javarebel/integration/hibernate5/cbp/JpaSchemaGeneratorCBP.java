package org.zeroturnaround.javarebel.integration.hibernate5.cbp;

import javassist.ClassPool;
import javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/** Skips 5.0's JPA schema generation during a reload, so a drop-and-create action keeps the data. */
public class JpaSchemaGeneratorCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.getDeclaredMethod("performGeneration").insertBefore("if (org.zeroturnaround.javarebel.integration.hibernate5.ReloadContext.isReloading()) return;");
  }
}
