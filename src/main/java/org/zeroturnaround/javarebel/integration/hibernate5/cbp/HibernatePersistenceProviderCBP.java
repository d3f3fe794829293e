/*
 * Patches the persistence provider so getProviderUtil replaces the provider's metadata cache
 * whenever the reload count differs from the one it last saw.
 */
package org.zeroturnaround.javarebel.integration.hibernate5.cbp;

import javassist.ClassPool;
import javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/** Forgets after a reload the entity metadata cached for isLoaded, which names classes of before it. */
public class HibernatePersistenceProviderCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // cache is made private and non-final so the inserted code can reassign it.
    ctClass.getDeclaredField("cache").setModifiers(javassist.Modifier.PRIVATE);
    ctClass.addField(javassist.CtField.make("private int jrReloads;", ctClass));
    String r = "org.zeroturnaround.javarebel.integration.hibernate5.ReloadContext.reloads";
    // While the count still equals jrReloads the existing cache is kept.
    ctClass.getDeclaredMethod("getProviderUtil").insertBefore("if (jrReloads != " + r + ") { jrReloads = " + r
        + "; cache = new org.hibernate.jpa.internal.util.PersistenceUtilHelper.MetadataCache(); }");
  }
}
