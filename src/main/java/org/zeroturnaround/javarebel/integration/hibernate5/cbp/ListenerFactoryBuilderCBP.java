package org.zeroturnaround.javarebel.integration.hibernate5.cbp;

import javassist.ClassPool;
import javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/** 5.2's listeners of a factory rebuilt on WildFly use the CDI bean manager itself: the extended one tells of its readiness once only. */
public class ListenerFactoryBuilderCBP extends JavassistClassBytecodeProcessor {

  static final String BEAN_MANAGER = "org.zeroturnaround.javarebel.integration.util.ReflectionUtil.getFieldValue($1, \"beanManager\")";

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.getDeclaredMethod("buildExtendedBeanManagerListenerFactory").insertBefore("if (org.zeroturnaround.javarebel.integration.hibernate5.ReloadContext.isReloading())"
        + " return buildStandardBeanManagerListenerFactory(" + BEAN_MANAGER + ");");
  }
}
