package org.zeroturnaround.javarebel.integration.hibernate5.cbp;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtConstructor;
import javassist.CtNewMethod;
import org.hibernate.JrReplaceableService;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/** Stops the cache of the old factory when the rebuilt one starts a cache of the same name. */
public class CacheImplCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    makeReplaceable(cp, ctClass, "\"cache:\" + getName()", "stop");
  }

  /** Makes the class a JrReplaceableService under the key expression, closed by the method named, registered by its constructors. */
  static void makeReplaceable(ClassPool cp, CtClass ctClass, String key, String close) throws Exception {
    ctClass.addInterface(cp.get(JrReplaceableService.class.getName()));
    ctClass.addMethod(CtNewMethod.make("public String getKey() { return " + key + "; }", ctClass));
    ctClass.addMethod(CtNewMethod.make("public void jrClose() { " + close + "(); }", ctClass));
    for (CtConstructor c : ctClass.getDeclaredConstructors()) if (c.callsSuper()) c.insertAfter("org.zeroturnaround.javarebel.integration.hibernate5.ReloadContext.getSessionFactoryReloadContext().addReplaceableService(this);");
  }
}
