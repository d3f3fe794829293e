package org.zeroturnaround.javarebel.integration.hibernate5.cbp;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtConstructor;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/** Builds the persistence unit from its original URL, so WildFly scans its classes on a reload. */
public class TwoPhaseBootstrapImplCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CtConstructor c = ctClass.getDeclaredConstructors()[0];
    c.insertBefore("org.zeroturnaround.javarebel.integration.hibernate5.PersistenceUnitURLUtil.enterOriginalURLMonitor();");
    c.insertAfter("org.zeroturnaround.javarebel.integration.hibernate5.PersistenceUnitURLUtil.exitOriginalURLMonitor();", true);
  }
}
