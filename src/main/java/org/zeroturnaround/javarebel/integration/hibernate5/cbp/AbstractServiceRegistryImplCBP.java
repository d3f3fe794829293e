/*
 * Patches the service registry so it implements JrAbstractServiceRegistry: each instance gets a
 * helper that records registry-aware services as their dependencies are injected, and
 * jrReinjectServices hands those services a given registry and then merges the records into it.
 */
package org.zeroturnaround.javarebel.integration.hibernate5.cbp;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtField;
import javassist.CtNewMethod;
import org.hibernate.JrAbstractServiceRegistry;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Tracks the registry-aware services of a registry, so that a reload hands them the new registry.
 */
public class AbstractServiceRegistryImplCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    String helper = "org.zeroturnaround.javarebel.integration.hibernate5.ServiceRegistryHelper";
    ctClass.addInterface(cp.get(JrAbstractServiceRegistry.class.getName()));
    ctClass.addField(CtField.make("public final " + helper + " jrHelper = new " + helper + "();", ctClass));
    // $1 is the service binding; only services implementing ServiceRegistryAwareService are
    // recorded.
    ctClass.getDeclaredMethod("injectDependencies").insertAfter(
        "if ($1.getService() instanceof org.hibernate.service.spi.ServiceRegistryAwareService) jrHelper.addRegistryAwareService((org.hibernate.service.spi.ServiceRegistryAwareService) $1.getService());");
    // When r is this registry the merge is skipped, so a helper is never merged into itself.
    ctClass.addMethod(CtNewMethod.make("public void jrReinjectServices(org.hibernate.service.internal.AbstractServiceRegistryImpl r) {"
        + " jrHelper.reinjectServiceRegistry(r); if (r != this) r.jrHelper.merge(jrHelper); }", ctClass));
  }
}
