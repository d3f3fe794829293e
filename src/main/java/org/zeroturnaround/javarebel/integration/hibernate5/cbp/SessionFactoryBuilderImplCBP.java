/*
 * Patches SessionFactoryBuilderImpl.build so each built factory is connected to the sources
 * recorded under its metadata's building options.
 */
package org.zeroturnaround.javarebel.integration.hibernate5.cbp;

import javassist.ClassPool;
import javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Connects every factory built from MetadataSources with those sources as its builder.
 */
public class SessionFactoryBuilderImplCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    String cbp = MetadataSourcesCBP.class.getName();
    // The sources serve as both builder and sources; when none were recorded s is null and connect
    // returns at once.
    ctClass.getDeclaredMethod("build").insertAfter("{ org.hibernate.boot.MetadataSources s = (org.hibernate.boot.MetadataSources) "
        + cbp + ".SOURCES.get(metadata.getMetadataBuildingOptions()); " + cbp + ".connect(s, $_, s); }");
  }
}
