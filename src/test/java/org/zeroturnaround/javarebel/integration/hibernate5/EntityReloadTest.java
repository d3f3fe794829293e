/*
 * Builds a session factory in three ways from a freshly compiled entity whose note field starts
 * out transient. Saving and reading back must give null before the class changes and the stored
 * value afterwards, through the same factory object. check also asserts that the metamodel object
 * is unchanged while nothing has changed. mappingFile does the same with an hbm.xml file that
 * gains a note property.
 */
package org.zeroturnaround.javarebel.integration.hibernate5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.util.function.Function;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.boot.MetadataSources;
import org.hibernate.boot.registry.StandardServiceRegistryBuilder;
import org.hibernate.cfg.Configuration;
import org.junit.Test;
import org.springframework.orm.hibernate5.LocalSessionFactoryBuilder;

/** An entity class or mapping file change rebuilds the same SessionFactory object at its next session. */
public class EntityReloadTest {

  @Test
  public void configuration() throws Exception {
    check("ByConfiguration", c -> new Configuration().addProperties(Entities.H2).addAnnotatedClass(c).buildSessionFactory());
  }

  @Test
  public void springBuilder() throws Exception {
    // No DataSource is given, so connections come from the H2 properties added afterwards.
    check("BySpring", c -> new LocalSessionFactoryBuilder(null).addAnnotatedClasses(c).addProperties(Entities.H2).buildSessionFactory());
  }

  @Test
  public void metadataSources() throws Exception {
    // Here the registry carries the H2 settings instead of the Configuration properties.
    check("BySources", c -> new MetadataSources(new StandardServiceRegistryBuilder().applySettings(Entities.H2).build())
        .addAnnotatedClass(c).buildMetadata().buildSessionFactory());
  }

  /** A property added to the mapping file. */
  @Test
  public void mappingFile() throws Exception {
    File dir = Entities.compile("ByXml", Entities.entity("ByXml", ""));
    Class<?> entity = Entities.load(dir, "ByXml");
    // The mapping starts with the id alone, so note is not mapped and the first read gives null.
    SessionFactory sf = new Configuration().addProperties(Entities.H2).addFile(Entities.hbm(dir, "ByXml", "")).buildSessionFactory();
    assertNull(saveAndRead(sf, entity));
    // Rewriting the file moves its modification time forward, and the pause lets the change be
    // seen before the next session opens.
    Entities.hbm(dir, "ByXml", "<property name=\"note\"/>");
    Thread.sleep(300);
    assertEquals("kept", saveAndRead(sf, entity));
  }

  /**
   * Compiles the entity into a directory of its own and loads it from there, so replacing its
   * class file later is taken as a change to this class.
   */
  private void check(String name, Function<Class<?>, SessionFactory> build) throws Exception {
    File dir = Entities.compile(name, Entities.entity(name, "@javax.persistence.Transient"));
    Class<?> entity = Entities.load(dir, name);
    SessionFactory sf = build.apply(entity);
    Object metamodel = sf.getMetamodel();
    // The pause lets a check pass while nothing has changed, so the assertSame below shows that no
    // rebuild happens without a change.
    Thread.sleep(300);
    assertNull(saveAndRead(sf, entity));
    assertSame("no change, no rebuild", metamodel, sf.getMetamodel());
    // Removing the annotation makes note persistent, so the next session rebuilds the factory and
    // "kept" is read back.
    Entities.replace(entity, dir, Entities.entity(name, ""));
    assertEquals("kept", saveAndRead(sf, entity));
  }

  /**
   * Opening the session is what runs the reload check. A new instance with note "kept" is saved
   * and committed, then read by its id. The result is "kept" when note is mapped and null when it
   * is not.
   */
  static Object saveAndRead(SessionFactory sf, Class<?> entity) throws Exception {
    try (Session session = sf.openSession()) {
      session.beginTransaction();
      Object e = entity.getConstructor().newInstance();
      entity.getField("note").set(e, "kept");
      Object id = session.save(e);
      session.getTransaction().commit();
      // Clearing the session makes get read the row from the database instead of returning the
      // cached instance, whose note would still be "kept".
      session.clear();
      return entity.getField("note").get(session.get(entity, (java.io.Serializable) id));
    }
  }
}
