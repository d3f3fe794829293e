package org.zeroturnaround.javarebel.integration.hibernate5.cbp;

import javassist.ClassPool;
import javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/** Enters the scan-disable monitor for an empty original WildFly archive, so its deployment root maps no class twice. */
public class StandardArchiveDescriptorFactoryCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    String u = "org.zeroturnaround.javarebel.integration.hibernate5.PersistenceUnitURLUtil.";
    ctClass.getDeclaredMethod("buildArchiveDescriptor", new CtClass[] {cp.get("java.net.URL"), cp.get("java.lang.String")}).insertAfter("if (" + u
        + "isActiveOriginalURLMonitor() && !" + u + "isActiveScanDisableMonitor() && " + u + "checkForRootURLScanningBug($1, $_)) " + u + "enterScanDisableMonitor();");
  }
}
