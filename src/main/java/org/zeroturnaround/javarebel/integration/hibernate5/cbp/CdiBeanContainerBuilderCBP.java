package org.zeroturnaround.javarebel.integration.hibernate5.cbp;

import javassist.ClassPool;
import javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/** A factory rebuilt on WildFly uses the CDI bean manager itself: the extended one tells of its readiness once only. */
public class CdiBeanContainerBuilderCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.getDeclaredMethod("fromBeanManagerReference").insertBefore("if (org.zeroturnaround.javarebel.integration.hibernate5.ReloadContext.isReloading()"
        + " && $1 instanceof org.hibernate.resource.beans.container.spi.ExtendedBeanManager) $1 = " + ListenerFactoryBuilderCBP.BEAN_MANAGER + ";");
  }
}
