package org.zeroturnaround.javarebel.integration.hibernate5.cbp;

import javassist.ClassPool;
import javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/** Forgets the entity metadata cached for isLoaded, which names classes of before the reload. */
public class HibernatePersistenceProviderCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.getDeclaredField("cache").setModifiers(javassist.Modifier.PRIVATE);
    ctClass.getDeclaredMethod("getProviderUtil").insertBefore("cache = new org.hibernate.jpa.internal.util.PersistenceUtilHelper.MetadataCache();");
  }
}
