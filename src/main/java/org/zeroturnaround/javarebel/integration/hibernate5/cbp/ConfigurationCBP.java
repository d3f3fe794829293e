package org.zeroturnaround.javarebel.integration.hibernate5.cbp;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtField;
import javassist.CtNewMethod;
import org.zeroturnaround.javarebel.hibernate.Builder;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Makes a Configuration the builder of the factories it builds; Spring's builder also scans its
 * packages again, so a new entity class is mapped.
 */
public class ConfigurationCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    if (ctClass.getName().equals("org.hibernate.cfg.Configuration")) {
      ctClass.addInterface(cp.get(Builder.class.getName()));
      ctClass.addMethod(CtNewMethod.make("public Object build() { return buildSessionFactory(); }", ctClass));
      ctClass.getDeclaredMethod("buildSessionFactory", new CtClass[] {cp.get("org.hibernate.service.ServiceRegistry")})
          .insertAfter(MetadataSourcesCBP.class.getName() + ".connect(this, $_, metadataSources);");
    } else {
      ctClass.addField(CtField.make("private String[] jrPackages;", ctClass));
      ctClass.getDeclaredMethod("scanPackages").insertBefore("jrPackages = $1;");
      ctClass.addMethod(CtNewMethod.make("public Object build() { if (jrPackages != null) scanPackages(jrPackages); return buildSessionFactory(); }", ctClass));
    }
  }
}
