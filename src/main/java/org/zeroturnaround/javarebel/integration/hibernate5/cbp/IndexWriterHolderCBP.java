package org.zeroturnaround.javarebel.integration.hibernate5.cbp;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtConstructor;
import javassist.CtNewMethod;
import org.hibernate.JrReplaceableService;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/** Closes the old factory's index writer, and so frees its lock, when the rebuilt one opens the same index. */
public class IndexWriterHolderCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.addInterface(cp.get(JrReplaceableService.class.getName()));
    ctClass.addMethod(CtNewMethod.make("public String getKey() { return \"index:\" + indexName; }", ctClass));
    ctClass.addMethod(CtNewMethod.make("public void jrClose() { closeIndexWriter(); }", ctClass));
    for (CtConstructor c : ctClass.getDeclaredConstructors()) if (c.callsSuper()) c.insertAfter("org.zeroturnaround.javarebel.integration.hibernate5.ReloadContext.getSessionFactoryReloadContext().addReplaceableService(this);");
  }
}
