package org.zeroturnaround.javarebel.integration.hibernate5.cbp;

import javassist.ClassPool;
import javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/** Skips scanning an archive while the scan-disable monitor is on, so a WildFly reload maps no class twice. */
public class ExplodedArchiveDescriptorCBP extends JavassistClassBytecodeProcessor {

  /** Returns from the patched method while the scan-disable monitor is on. */
  static final String SKIP_WHILE_SCAN_DISABLED = "if (org.zeroturnaround.javarebel.integration.hibernate5.PersistenceUnitURLUtil.isActiveScanDisableMonitor()) return;";

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.getDeclaredMethod("visitArchive").insertBefore(SKIP_WHILE_SCAN_DISABLED);
  }
}
