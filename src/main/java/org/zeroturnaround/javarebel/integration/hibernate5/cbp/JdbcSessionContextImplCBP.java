package org.zeroturnaround.javarebel.integration.hibernate5.cbp;

import javassist.ClassPool;
import javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/** Gives a session opened before the reload the service registry of the rebuilt factory. */
public class JdbcSessionContextImplCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.getDeclaredMethod("getServiceRegistry").insertBefore("return sessionFactory.getServiceRegistry();");
  }
}
