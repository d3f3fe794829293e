/*
 * Patches the JPA factory builder so each built factory is connected to a JpaBuilder for its
 * persistence unit. connect gives that builder the unit's root URL and jar URLs to scan, registers
 * the root's META-INF/persistence.xml for monitoring, and passes the builder, the native session
 * factory and the metamodel builder's sources to MetadataSourcesCBP.connect. JpaBuilder.build
 * later looks the unit up again by name and builds a fresh factory from it with the saved
 * integration settings.
 */
package org.zeroturnaround.javarebel.integration.hibernate5.cbp;

import java.net.URL;
import java.util.Map;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtField;
import org.hibernate.boot.MetadataSources;
import org.hibernate.jpa.HibernateBuilder;
import org.hibernate.jpa.boot.internal.EntityManagerFactoryBuilderImpl;
import org.hibernate.jpa.boot.internal.ParsedPersistenceXmlDescriptor;
import org.hibernate.jpa.boot.internal.PersistenceXmlParser;
import org.hibernate.jpa.boot.spi.PersistenceUnitDescriptor;
import org.zeroturnaround.javarebel.integration.monitor.MonitoredResourceManager;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.ReflectionUtil;

/**
 * Connects every entity manager factory with a builder that builds its persistence unit anew,
 * watching the unit's scanned directories and its persistence.xml.
 */
public class EntityManagerFactoryBuilderImplCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.addField(CtField.make("private java.util.Map jrIntegration;", ctClass));
    // The constructor's second argument, the integration map, is saved before its body runs, so
    // connect can give a rebuild the same settings.
    ctClass.getDeclaredConstructor(new CtClass[] {cp.get(PersistenceUnitDescriptor.class.getName()), cp.get("java.util.Map"),
        cp.get("java.lang.ClassLoader"), cp.get("org.hibernate.boot.registry.classloading.spi.ClassLoaderService")}).insertBefore("jrIntegration = $2;");
    ctClass.getDeclaredMethod("build").insertAfter(getClass().getName() + ".connect(persistenceUnit, jrIntegration, $_, metamodelBuilder);");
  }

  public static void connect(PersistenceUnitDescriptor unit, Map<?, ?> integration, Object emf, Object metamodelBuilder) throws Exception {
    JpaBuilder builder = new JpaBuilder(unit, integration);
    URL root = unit.getPersistenceUnitRootUrl();
    // A unit without a root URL has no persistence.xml to watch and no root to scan; its jar URLs
    // are still added.
    if (root != null) {
      builder.addScanned(root);
      MonitoredResourceManager.register(builder, new URL(root, "META-INF/persistence.xml"));
    }
    if (unit.getJarFileUrls() != null) {
      for (URL url : unit.getJarFileUrls()) {
        builder.addScanned(url);
      }
    }
    // The sources are read reflectively from the metamodel builder's sources field.
    MetadataSourcesCBP.connect(builder, HibernateBuilder.getSessionFactory(emf), (MetadataSources) ReflectionUtil.getFieldValue(metamodelBuilder, "sources"));
  }

  /** Builds the factory of a persistence unit, reading its persistence.xml again. */
  public static class JpaBuilder extends HibernateBuilder {
    private final PersistenceUnitDescriptor unit;

    JpaBuilder(PersistenceUnitDescriptor unit, Map<?, ?> integration) {
      super(integration);
      this.unit = unit;
    }

    public Object build() {
      PersistenceUnitDescriptor current = unit;
      // Only a unit parsed from persistence.xml is looked up again; if several parsed units share
      // its name the last wins, and if none does the original descriptor is kept.
      if (unit instanceof ParsedPersistenceXmlDescriptor) {
        for (ParsedPersistenceXmlDescriptor parsed : PersistenceXmlParser.locatePersistenceUnits(integration)) {
          if (parsed.getName().equals(unit.getName())) {
            current = parsed;
          }
        }
      }
      return new EntityManagerFactoryBuilderImpl(current, integration).build();
    }
  }
}
