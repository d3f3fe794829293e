/*
 * Patches Hibernate's session factory class with Javassist so that one factory object can rebuild
 * itself in place. process adds the ReloadableSessionFactory interface, four fields with their
 * accessors and a jrReload method. It also makes every declared constructor register the new
 * instance with a shared reload context, and makes the methods that open or get sessions run
 * jrReload first. jrReload asks the up-to-date checker, builds a fresh factory through the stored
 * builder and hands it to the context's finalizeReload. copyFields lets a factory take over
 * another factory's instance fields.
 */
package org.zeroturnaround.javarebel.integration.hibernate5.cbp;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtConstructor;
import javassist.CtField;
import javassist.CtNewMethod;
import org.hibernate.ReloadableSessionFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Rebuilds the session factory before a session is opened when its checker says it is out of
 * date, and lets the factory the application holds take over the new one's state.
 */
public class SessionFactoryImplCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    String rc = "org.zeroturnaround.javarebel.integration.hibernate5.ReloadContext";
    ctClass.addInterface(cp.get(ReloadableSessionFactory.class.getName()));
    // jrContext stays null until a constructor finishes, because the constructor hook below is the
    // only place that sets it.
    ctClass.addField(CtField.make("private " + rc + " jrContext;", ctClass));
    ctClass.addField(CtField.make("private org.hibernate.JrHibernateUpToDate jrUpToDate;", ctClass));
    ctClass.addField(CtField.make("private org.zeroturnaround.javarebel.hibernate.Builder jrBuilder;", ctClass));
    ctClass.addField(CtField.make("private org.hibernate.ReloadableSessionFactoryListener jrListener;", ctClass));
    for (CtConstructor c : ctClass.getDeclaredConstructors()) {
      // insertAfter runs at the end of each constructor, so the factory is registered only after
      // its own fields are set, and only when the constructor returns normally.
      c.insertAfter("jrContext = " + rc + ".getSessionFactoryReloadContext(); jrContext.newInstance(this);");
    }
    // A reload can happen only after a checker is set here, because jrReload returns at once while
    // jrUpToDate is null.
    ctClass.addMethod(CtNewMethod.make("public void setUpToDate(org.hibernate.JrHibernateUpToDate u) { jrUpToDate = u; }", ctClass));
    ctClass.addMethod(CtNewMethod.make("public org.hibernate.JrHibernateUpToDate getUpToDate() { return jrUpToDate; }", ctClass));
    // A builder must be set before the checker first reports a change, since jrReload calls
    // build() on it.
    ctClass.addMethod(CtNewMethod.make("public void setBuilder(org.zeroturnaround.javarebel.hibernate.Builder b) { jrBuilder = b; }", ctClass));
    ctClass.addMethod(CtNewMethod.make("public org.zeroturnaround.javarebel.hibernate.Builder getBuilder() { return jrBuilder; }", ctClass));
    ctClass.addMethod(CtNewMethod.make("public void setListener(org.hibernate.ReloadableSessionFactoryListener l) { jrListener = l; }", ctClass));
    // Entity manager factories are kept by the shared context, not in a field of this factory.
    ctClass.addMethod(CtNewMethod.make("public void addEntityManagerFactory(org.hibernate.ReloadableEntityManagerFactory f) { jrContext.addEntityManagerFactory(f); }", ctClass));
    // The body calls a static method of this processor class, so that class must be reachable from
    // the patched class's loader; the fields are copied from f into this.
    ctClass.addMethod(CtNewMethod.make("public void copy(org.hibernate.internal.SessionFactoryImpl f) { " + getClass().getName() + ".copyFields(f, this); }", ctClass));
    // The isReloading test keeps a call made while a reload runs from starting a second one. The
    // context takes this factory's current serviceRegistry before finalizeReload gets the new
    // factory. The listener is told only after that. exit() sits in finally, so it runs even when
    // the build throws.
    ctClass.addMethod(CtNewMethod.make("public void jrReload() {"
        + " if (jrUpToDate == null || " + rc + ".isReloading() || !jrUpToDate.updated()) return;"
        + " " + rc + " context = jrContext; " + rc + ".enter(context);"
        + " try { context.setServiceRegistry(serviceRegistry);"
        + " context.finalizeReload((org.hibernate.internal.SessionFactoryImpl) org.hibernate.jpa.HibernateBuilder.getSessionFactory(jrBuilder.build()));"
        + " if (jrListener != null) jrListener.sessionFactoryReloaded(this);"
        + " } finally { " + rc + ".exit(); } }", ctClass));
    // For an overloaded name, Javassist's getDeclaredMethod(String) returns only the first method
    // found, so only that one gets the call.
    for (String name : new String[] {"openSession", "getCurrentSession", "withOptions"}) {
      ctClass.getDeclaredMethod(name).insertBefore("jrReload();");
    }
  }

  /** Copies every instance field of the session factory class. */
  public static void copyFields(Object from, Object to) throws IllegalAccessException {
    // Only the fields declared by from's runtime class are copied, not inherited ones, and to must
    // be an instance of that class, or set throws IllegalArgumentException.
    for (Field field : from.getClass().getDeclaredFields()) {
      if (!Modifier.isStatic(field.getModifiers())) {
        // setAccessible also lets set write final instance fields of an ordinary class.
        field.setAccessible(true);
        field.set(to, field.get(from));
      }
    }
  }
}
