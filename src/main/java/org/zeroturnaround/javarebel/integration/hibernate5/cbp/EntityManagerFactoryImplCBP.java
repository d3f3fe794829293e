/*
 * Patches the JPA factory so it records the metadata it was built from and registers itself with
 * its session factory, and adds jrReconfigure, which stores new metadata, rebuilds the metamodel
 * from its entity bindings and mapped superclasses, and replaces the named entity graphs.
 */
package org.zeroturnaround.javarebel.integration.hibernate5.cbp;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtField;
import javassist.CtNewMethod;
import javassist.Modifier;
import org.hibernate.ReloadableEntityManagerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/** Lets 5.0's factory the application holds take over the metamodel and entity graphs of the rebuilt one. */
public class EntityManagerFactoryImplCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.addInterface(cp.get(ReloadableEntityManagerFactory.class.getName()));
    ctClass.addField(CtField.make("private org.hibernate.boot.spi.MetadataImplementor jrMetadata;", ctClass));
    // metamodel loses its final modifier so jrReconfigure can assign it.
    ctClass.getDeclaredField("metamodel").setModifiers(Modifier.PRIVATE | Modifier.TRANSIENT);
    // Only the first declared constructor is patched, and its third argument is taken as the
    // metadata.
    ctClass.getDeclaredConstructors()[0].insertAfter("jrMetadata = $3; ((org.hibernate.ReloadableSessionFactory) sessionFactory).addEntityManagerFactory(this);");
    ctClass.addMethod(CtNewMethod.make("public org.hibernate.boot.spi.MetadataImplementor jrGetMetadata() { return jrMetadata; }", ctClass));
    ctClass.addMethod(CtNewMethod.make("public void jrReconfigure(org.hibernate.boot.spi.MetadataImplementor m) { jrMetadata = m;"
        + " metamodel = org.hibernate.jpa.internal.metamodel.MetamodelImpl.buildMetamodel(m.getEntityBindings().iterator(), m.getMappedSuperclassMappingsCopy(), sessionFactory, true);"
        + " entityGraphs.clear(); applyNamedEntityGraphs(m.getNamedEntityGraphs().values()); }", ctClass));
  }
}
