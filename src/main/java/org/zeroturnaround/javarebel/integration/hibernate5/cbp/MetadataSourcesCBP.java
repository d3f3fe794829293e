/*
 * Patches MetadataSources into a Builder whose build() makes fresh metadata and a session factory
 * from the same sources. Every getMetadataBuilder call first rebinds the XML mappings when a
 * reload is under way, and afterwards records the sources in SOURCES under the returned builder's
 * building options, where SessionFactoryBuilderImplCBP finds them. connect registers the monitored
 * XML URLs and the factory's mapped classes with the builder.
 */
package org.zeroturnaround.javarebel.integration.hibernate5.cbp;

import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.CtNewMethod;
import org.hibernate.SessionFactory;
import org.hibernate.boot.MetadataSources;
import org.hibernate.boot.jaxb.Origin;
import org.hibernate.boot.jaxb.SourceType;
import org.hibernate.boot.jaxb.spi.Binding;
import org.hibernate.boot.spi.XmlMappingBinderAccess;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.persister.entity.EntityPersister;
import org.zeroturnaround.javarebel.hibernate.Builder;
import org.zeroturnaround.javarebel.integration.hibernate5.HibernateUpdateCheckHelper;
import org.zeroturnaround.javarebel.integration.monitor.MonitoredResourceManager;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.ReflectionUtil;

/**
 * Makes MetadataSources a builder of its session factory and reads its XML mappings again on a
 * reload.
 */
public class MetadataSourcesCBP extends JavassistClassBytecodeProcessor {

  /** The sources that each metadata is built from, by its building options. */
  public static final Map<Object, MetadataSources> SOURCES = Collections.synchronizedMap(new WeakHashMap<>());

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.addInterface(cp.get(Builder.class.getName()));
    ctClass.addMethod(CtNewMethod.make("public Object build() { return buildMetadata().buildSessionFactory(); }", ctClass));
    // Each overload of getMetadataBuilder gets both patches.
    for (CtMethod m : ctClass.getDeclaredMethods("getMetadataBuilder")) {
      m.insertBefore("if (org.zeroturnaround.javarebel.integration.hibernate5.ReloadContext.isReloading()) " + getClass().getName() + ".rebind(this);");
      // The key is the returned builder's options object; the weak map drops the entry once those
      // options are unreachable.
      m.insertAfter(getClass().getName() + ".SOURCES.put(((org.hibernate.boot.spi.MetadataBuilderImplementor) $_).getMetadataBuildingOptions(), this);");
    }
  }

  public static void rebind(MetadataSources sources) throws Exception {
    XmlMappingBinderAccess access = sources.getXmlMappingBinderAccess();
    List<Binding> bindings = sources.getXmlBindings();
    // Bindings are replaced in place by index, so their order stays; origins of any other type
    // keep their old binding.
    for (int i = 0; i < bindings.size(); i++) {
      Origin origin = bindings.get(i).getOrigin();
      if (origin.getType() == SourceType.FILE) {
        // A file origin's name is read as a file path, a resource origin's as a resource name, and
        // a URL origin's as a URL string.
        bindings.set(i, access.bind(new java.io.File(origin.getName())));
      } else if (origin.getType() == SourceType.RESOURCE) {
        bindings.set(i, access.bind(origin.getName()));
      } else if (origin.getType() == SourceType.URL) {
        bindings.set(i, access.bind(new URL(origin.getName())));
      }
    }
  }

  /**
   * Connects the factory with its builder: the XML files read for the sources are monitored for
   * the builder, and the mapped classes for the factory's checker.
   */
  @SuppressWarnings("unchecked")
  public static void connect(Object builder, SessionFactory sf, MetadataSources sources) {
    // SessionFactoryBuilderImplCBP passes null when no sources were recorded, and then nothing is
    // connected.
    if (builder == null) {
      return;
    }
    // jrResources, read reflectively from the binder access, holds the URLs registered for
    // monitoring with this builder.
    for (URL url : (Set<URL>) ReflectionUtil.getFieldValue(sources.getXmlMappingBinderAccess(), "jrResources")) {
      MonitoredResourceManager.register(builder, url);
    }
    Set<Class<?>> classes = new HashSet<>();
    // The mapped classes come from each entity persister of the built factory.
    for (EntityPersister persister : ((SessionFactoryImplementor) sf).getMetamodel().entityPersisters().values()) {
      classes.add(persister.getMappedClass());
    }
    HibernateUpdateCheckHelper.setBuilder((Builder) builder, sf, classes);
  }
}
