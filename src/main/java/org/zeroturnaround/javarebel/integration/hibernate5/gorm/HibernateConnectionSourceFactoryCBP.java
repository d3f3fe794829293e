package org.zeroturnaround.javarebel.integration.hibernate5.gorm;

import javassist.ClassPool;
import javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/** Rebuilds a Grails factory through its configuration's own buildSessionFactory(), so Grails binds its domain classes again. */
public class HibernateConnectionSourceFactoryCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.getDeclaredMethod("buildConfiguration").insertAfter("org.zeroturnaround.javarebel.integration.hibernate5.cbp.ConfigurationCBP.NO_ARG.add($_);");
  }
}
