/*
 * Patches two kinds of class: Hibernate's Configuration becomes a Builder that rebuilds through
 * the buildSessionFactory overload it was built with, and any other class it is given records the
 * packages passed to scanPackages and scans them again when a factory is built during a reload.
 */
package org.zeroturnaround.javarebel.integration.hibernate5.cbp;

import java.util.Collections;
import java.util.Set;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtField;
import javassist.CtNewMethod;
import org.zeroturnaround.javarebel.hibernate.Builder;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

/**
 * Makes a Configuration the builder of the factories it builds, on the registry of its first build;
 * Spring's builder also scans its packages again, so a new entity class is mapped.
 */
public class ConfigurationCBP extends JavassistClassBytecodeProcessor {

  /** Configurations that rebuild through their own buildSessionFactory(). */
  public static final Set<Object> NO_ARG = Collections.synchronizedSet(WeakUtil.createWeakIdentityHashSet());

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    if (ctClass.getName().equals("org.hibernate.cfg.Configuration")) {
      ctClass.addInterface(cp.get(Builder.class.getName()));
      ctClass.addField(CtField.make("private org.hibernate.service.ServiceRegistry jrRegistry;", ctClass));
      // Configurations in NO_ARG use the no-argument build; others reuse the registry saved by the
      // last registry-taking build, which is null until that overload has run.
      ctClass.addMethod(CtNewMethod.make("public Object build() { return " + getClass().getName() + ".NO_ARG.contains(this) ? buildSessionFactory() : buildSessionFactory(jrRegistry); }", ctClass));
      // insertAfter runs on normal return with $_ as the new factory, so only a factory that was
      // built gets connected.
      ctClass.getDeclaredMethod("buildSessionFactory", new CtClass[] {cp.get("org.hibernate.service.ServiceRegistry")})
          .insertAfter("jrRegistry = $1; " + MetadataSourcesCBP.class.getName() + ".connect(this, $_, metadataSources);");
    } else {
      ctClass.addField(CtField.make("private String[] jrPackages;", ctClass));
      ctClass.getDeclaredMethod("scanPackages").insertBefore("jrPackages = $1;");
      // Rescans only when packages were recorded and a reload is under way, then builds through
      // the superclass.
      ctClass.addMethod(CtNewMethod.make("public org.hibernate.SessionFactory buildSessionFactory(org.hibernate.service.ServiceRegistry r) {"
          + " if (jrPackages != null && org.zeroturnaround.javarebel.integration.hibernate5.ReloadContext.isReloading()) scanPackages(jrPackages);"
          + " return super.buildSessionFactory(r); }", ctClass));
    }
  }
}
