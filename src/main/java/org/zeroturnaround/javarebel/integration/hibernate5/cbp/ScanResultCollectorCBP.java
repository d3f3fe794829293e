/*
 * Patches toScanResult so a scan that ends while the scan-disable monitor is active exits it
 * before the result is built.
 */
package org.zeroturnaround.javarebel.integration.hibernate5.cbp;

import javassist.ClassPool;
import javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/** Leaves the scan-disable monitor when the scan ends. */
public class ScanResultCollectorCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // The isActive check keeps a scan that never entered the monitor from calling exit.
    ctClass.getDeclaredMethod("toScanResult").insertBefore("if (org.zeroturnaround.javarebel.integration.hibernate5.PersistenceUnitURLUtil.isActiveScanDisableMonitor()) org.zeroturnaround.javarebel.integration.hibernate5.PersistenceUnitURLUtil.exitScanDisableMonitor();");
  }
}
