package org.zeroturnaround.javarebel.integration.hibernate5.cbp;

import javassist.ClassPool;
import javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/** Skips scanning an archive while the scan-disable monitor is on, so a WildFly reload maps no class twice. */
public class VirtualFileSystemArchiveDescriptorCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.getDeclaredMethod("visitArchive").insertBefore(ExplodedArchiveDescriptorCBP.SKIP_WHILE_SCAN_DISABLED);
  }
}
