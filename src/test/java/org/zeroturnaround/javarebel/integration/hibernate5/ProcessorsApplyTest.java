/*
 * Takes each class name the agent has processors for and reads that class from the first jar under
 * target/served that holds it. All of its processors are run in a fresh class pool and the result
 * is written out as bytecode. Patch failures are collected, so one run lists every class that
 * fails to patch, while a class found in no served jar fails the test at once.
 */
package org.zeroturnaround.javarebel.integration.hibernate5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;

import javassist.ClassPool;
import javassist.CtClass;
import org.junit.Test;
import org.zeroturnaround.javarebel.Agent;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/** Every processor registered by preinit patches the served version of its class. */
public class ProcessorsApplyTest {

  /** Searched in this order; the first jar that holds a class gives its bytes. */
  private static final String[] SERVED = {"hibernate-core-5.6.15.Final", "hibernate-core-5.2.18.Final",
      "hibernate-core-5.0.12.Final", "hibernate-entitymanager-5.0.12.Final", "hibernate-ehcache-5.0.12.Final",
      "spring-orm-5.3.39", "infinispan-core-9.4.24.Final", "hibernate-search-engine-5.11.12.Final",
      "jipijapa-hibernate5-20.0.1.Final", "grails-datastore-gorm-hibernate5-7.3.0"};

  @Test
  public void everyRegisteredProcessorAppliesToItsServedClass() throws Exception {
    List<String> failures = new ArrayList<>();
    for (Map.Entry<String, List<JavassistClassBytecodeProcessor>> e : Agent.processors().entrySet()) {
      String jar = servedJar(e.getKey());
      assertNotNull("no served jar holds " + e.getKey(), jar);
      // A new pool per class keeps one class's changes out of the next. insertClassPath puts the
      // served jar ahead of the system path, so its version of the class is the one read.
      ClassPool cp = new ClassPool(true);
      cp.insertClassPath(jar);
      CtClass ctClass = cp.get(e.getKey());
      try {
        for (JavassistClassBytecodeProcessor processor : e.getValue()) {
          processor.process(cp, getClass().getClassLoader(), ctClass);
        }
        // Writing the class out sits inside the try, so an error raised while producing the bytes
        // counts as a failure too.
        ctClass.toBytecode();
      } catch (Exception | LinkageError ex) {
        failures.add(e.getKey() + " in " + jar + ": " + ex);
      }
    }
    // Comparing with an empty list puts every collected failure into the assertion message.
    assertEquals(List.of(), failures);
  }

  /**
   * For example, org.hibernate.internal.SessionFactoryImpl is looked for as
   * org/hibernate/internal/SessionFactoryImpl.class; a jar file that is absent makes JarFile throw
   * instead of being skipped.
   */
  private static String servedJar(String className) throws Exception {
    for (String name : SERVED) {
      File jar = new File("target/served/" + name + ".jar");
      try (JarFile file = new JarFile(jar)) {
        if (file.getEntry(className.replace('.', '/') + ".class") != null) {
          return jar.getPath();
        }
      }
    }
    // Null means no listed jar holds the class, and the caller's assertNotNull turns that into a
    // failure.
    return null;
  }
}
