package org.zeroturnaround.javarebel.integration.hibernate5.cbp;

import javassist.ClassPool;
import javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/** Reads an entity's database snapshot with the rebuilt factory's persister, not the one kept from before the reload. */
public class StatefulPersistenceContextCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.getDeclaredMethod("getDatabaseSnapshot").insertBefore("$2 = session.getFactory().getMetamodel().entityPersister($2.getEntityName());");
  }
}
