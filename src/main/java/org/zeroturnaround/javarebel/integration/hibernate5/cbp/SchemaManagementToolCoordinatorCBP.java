/*
 * Patches the schema coordinator's process method so that during a reload a create-style
 * hbm2ddl.auto setting runs as update.
 */
package org.zeroturnaround.javarebel.integration.hibernate5.cbp;

import javassist.ClassPool;
import javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Updates the schema instead of creating it anew during a reload, so the data stays.
 */
public class SchemaManagementToolCoordinatorCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Any value starting with create, such as create-drop, is swapped; the map $3 is copied first,
    // so the caller's settings keep their value.
    ctClass.getDeclaredMethod("process").insertBefore(
        "if (org.zeroturnaround.javarebel.integration.hibernate5.ReloadContext.isReloading()"
            + " && String.valueOf($3.get(\"hibernate.hbm2ddl.auto\")).startsWith(\"create\")) {"
            + " $3 = new java.util.HashMap($3); $3.put(\"hibernate.hbm2ddl.auto\", \"update\"); }");
  }
}
