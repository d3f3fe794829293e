/*
 * Checks that the plug-in's dependency check passes on the test class path and that the agent has
 * a processor for SessionFactoryImpl. The same check must then fail once a loader can find a class
 * file at the path of an older Grails class.
 */
package org.zeroturnaround.javarebel.integration.hibernate5;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;

import org.junit.Test;
import org.zeroturnaround.javarebel.Agent;

/** The host starts the plug-in with Hibernate 5 present, and not beside the old Grails. */
public class PluginActivationTest {

  @Test
  public void activeWithHibernate5AndNotWithGrails() throws Exception {
    ClassLoader cl = getClass().getClassLoader();
    assertTrue(new HibernatePlugin().checkDependencies(cl, Agent.classResources(cl)));
    // The key is present when preinit ran as the agent started with this plug-in.
    assertTrue("the agent ran preinit", Agent.processors().containsKey("org.hibernate.internal.SessionFactoryImpl"));

    File dir = Files.createTempDirectory("grails").toFile();
    File grailsClass = new File(dir, "org/codehaus/groovy/grails/core/io/SpringResource.class");
    grailsClass.getParentFile().mkdirs();
    // An empty file is enough, because classResources only looks up the resource and never defines
    // the class.
    grailsClass.createNewFile();
    try (URLClassLoader withGrails = new URLClassLoader(new URL[] {dir.toURI().toURL()}, cl)) {
      assertFalse(new HibernatePlugin().checkDependencies(withGrails, Agent.classResources(withGrails)));
    }
  }
}
