/*
 * Writes a persistence.xml that lists no classes, so Hibernate scans the entity directory for
 * them. On one EntityManagerFactory, the test then checks that nothing is rebuilt without a
 * change. A class file copied in later must be usable to persist and count, and a changed property
 * in persistence.xml must show in the factory's properties.
 */
package org.zeroturnaround.javarebel.integration.hibernate5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.nio.file.Files;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import org.junit.Test;

/** A new scanned entity class or a persistence.xml change is taken up by the same EntityManagerFactory. */
public class JpaReloadTest {

  @Test
  public void newEntityClassAndPersistenceXmlChange() throws Exception {
    File dir = Entities.compile("Scanned", Entities.entity("Scanned", ""));
    persistenceXml(dir, "1");
    // The loader is kept so that Added, copied into the same directory later, is loaded through
    // it.
    ClassLoader cl = Entities.load(dir, "Scanned").getClassLoader();
    EntityManagerFactory emf = Persistence.createEntityManagerFactory("scan");
    Object metamodel = emf.getMetamodel();
    Thread.sleep(300);
    // Creating an entity manager runs the check; nothing has changed here, so the metamodel stays
    // the same object.
    emf.createEntityManager().close();
    assertSame("no change, no rebuild", metamodel, emf.getMetamodel());

    // Added is compiled in another directory and only its class file is copied, so it can reach
    // the unit only through scanning dir.
    Files.copy(new File(Entities.compile("Added", Entities.entity("Added", "")), "Added.class").toPath(), new File(dir, "Added.class").toPath());
    Thread.sleep(300);
    EntityManager em = emf.createEntityManager();
    em.getTransaction().begin();
    em.persist(cl.loadClass("Added").getConstructor().newInstance());
    em.getTransaction().commit();
    assertEquals(1L, em.createQuery("select count(a) from Added a").getSingleResult());

    // Version "2" rewrites the file with a later modification time, and the factory must show the
    // new test.version after its next entity manager.
    persistenceXml(dir, "2");
    Thread.sleep(300);
    emf.createEntityManager().close();
    assertEquals("2", emf.getProperties().get("test.version"));
  }

  static void persistenceXml(File dir, String version) throws Exception {
    // Setting exclude-unlisted-classes to false makes Hibernate scan the unit's root for entities.
    // test.version is a marker read back by the test, and DB_CLOSE_DELAY=-1 keeps the in-memory
    // database between connections.
    Entities.write(new File(dir, "META-INF/persistence.xml"), "<persistence xmlns=\"http://xmlns.jcp.org/xml/ns/persistence\" version=\"2.1\"><persistence-unit name=\"scan\">"
        + "<exclude-unlisted-classes>false</exclude-unlisted-classes><properties><property name=\"test.version\" value=\"" + version + "\"/>"
        + "<property name=\"hibernate.connection.url\" value=\"jdbc:h2:mem:jpa;DB_CLOSE_DELAY=-1\"/><property name=\"hibernate.hbm2ddl.auto\" value=\"update\"/>"
        + "</properties></persistence-unit></persistence>");
  }
}
