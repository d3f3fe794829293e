/*
 * Patches getJdbcConnectionAccess so a session compares its fast session services with its
 * factory's current ones before returning its connection access.
 */
package org.zeroturnaround.javarebel.integration.hibernate5.cbp;

import javassist.ClassPool;
import javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/** Gives a session opened before the reload the rebuilt factory's connection provider. */
public class AbstractSharedSessionContractCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // On a mismatch the newer services are taken and jdbcConnectionAccess, built from the old
    // ones, is dropped.
    ctClass.getDeclaredMethod("getJdbcConnectionAccess").insertBefore("if (fastSessionServices != factory.getFastSessionServices()) { fastSessionServices = factory.getFastSessionServices(); jdbcConnectionAccess = null; }");
  }
}
