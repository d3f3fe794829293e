/*
 * The first test saves an entity that has a named query, opens a session and takes a lazy proxy.
 * It then changes the class so the next session rebuilds the factory. The old service registry
 * must be shut down, while the old session, its proxy and the named query keep working, and the
 * query must work in a new session too. The second test checks that
 * ServiceRegistryHelper.reinjectServices points an old registry's connection provider at the new
 * registry.
 */
package org.zeroturnaround.javarebel.integration.hibernate5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.io.Serializable;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.boot.registry.StandardServiceRegistryBuilder;
import org.hibernate.cfg.Configuration;
import org.hibernate.engine.jdbc.connections.spi.ConnectionProvider;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.service.internal.AbstractServiceRegistryImpl;
import org.hibernate.service.spi.ServiceRegistryImplementor;
import org.junit.Test;
import org.zeroturnaround.javarebel.integration.util.ReflectionUtil;

/** What was made before a reload keeps working after it, and services follow the new registry. */
public class StateAcrossReloadTest {

  @Test
  public void sessionProxyAndNamedQuerySurviveReload() throws Exception {
    // The generated class gets a named query beside its Entity annotation; note starts transient,
    // so removing that annotation later is the structural change.
    String source = Entities.entity("Kept", "@javax.persistence.Transient")
        .replace("@javax.persistence.Entity", "@javax.persistence.Entity @javax.persistence.NamedQuery(name = \"all\", query = \"from Kept\")");
    File dir = Entities.compile("Kept", source);
    Class<?> entity = Entities.load(dir, "Kept");
    SessionFactory sf = new Configuration().addProperties(Entities.H2).addAnnotatedClass(entity).buildSessionFactory();
    Serializable id;
    try (Session s = sf.openSession()) {
      s.beginTransaction();
      // The saved id is kept so the proxy can be loaded and compared after the reload.
      id = s.save(entity.getConstructor().newInstance());
      s.getTransaction().commit();
    }
    // The registry is taken before the change so the test can see afterwards that it was
    // deactivated.
    AbstractServiceRegistryImpl oldRegistry = (AbstractServiceRegistryImpl) ((SessionFactoryImplementor) sf).getServiceRegistry();
    Session before = sf.openSession();
    // load hands back a proxy made before the reload, which the old session still owns.
    Object proxy = before.load(entity, id);

    Entities.replace(entity, dir, source.replace("@javax.persistence.Transient", ""));
    // This session only triggers the rebuild.
    sf.openSession().close();

    assertFalse("the old registry is destroyed", oldRegistry.isActive());
    // Initializing forces the proxy made before the reload to load its row now, after the reload.
    org.hibernate.Hibernate.initialize(proxy);
    assertEquals(id, before.getIdentifier(proxy));
    // The old session still finds the named query and the one saved row.
    assertEquals(1, before.createNamedQuery("all").list().size());
    assertEquals(1, sf.openSession().createNamedQuery("all").list().size());
  }

  @Test
  public void registryAwareServicesGetTheNewRegistry() {
    ServiceRegistryImplementor oldRegistry = (ServiceRegistryImplementor) new StandardServiceRegistryBuilder().applySettings(Entities.H2).build();
    ServiceRegistryImplementor newRegistry = (ServiceRegistryImplementor) new StandardServiceRegistryBuilder().applySettings(Entities.H2).build();
    // The provider is created in the old registry, so the assertion below shows that
    // reinjectServices moved its serviceRegistry field to the new one.
    ConnectionProvider old = oldRegistry.getService(ConnectionProvider.class);
    ServiceRegistryHelper.reinjectServices(oldRegistry, newRegistry);
    assertSame(newRegistry, ReflectionUtil.getFieldValue(old, "serviceRegistry"));
  }
}
