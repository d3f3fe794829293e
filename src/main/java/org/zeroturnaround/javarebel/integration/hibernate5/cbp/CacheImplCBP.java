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
    ctClass.addInterface(cp.get(JrReplaceableService.class.getName()));
    ctClass.addMethod(CtNewMethod.make("public String getKey() { return \"cache:\" + getName(); }", ctClass));
    ctClass.addMethod(CtNewMethod.make("public void jrClose() { stop(); }", ctClass));
    for (CtConstructor c : ctClass.getDeclaredConstructors()) if (c.callsSuper()) c.insertAfter("org.zeroturnaround.javarebel.integration.hibernate5.ReloadContext.getSessionFactoryReloadContext().addReplaceableService(this);");
  }
}
