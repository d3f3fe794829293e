/*
 * Checks that with the class structure check switched on, a change to a method body alone keeps
 * the same metamodel and leaves note unsaved. Dropping note's Transient annotation in the scanned
 * unit, or adding note to an hbm.xml file, does rebuild the factory.
 */
package org.zeroturnaround.javarebel.integration.hibernate5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.File;

import javax.persistence.Persistence;

import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.junit.Test;

/** With rebel.hibernate.check_class_structure=true only a field, annotation or XML change rebuilds, also for a scanned persistence unit. */
public class ClassStructureReloadTest {

  @Test
  public void onlyStructureChangesRebuild() throws Exception {
    // The test needs the plug-in to have read this setting as true, and stops here otherwise.
    assertEquals(true, HibernatePlugin.CHECK_CLASS_STRUCTURE);
    String source = Entities.entity("Structured", "@javax.persistence.Transient");
    File dir = Entities.compile("Structured", source);
    JpaReloadTest.persistenceXml(dir, "1");
    Class<?> entity = Entities.load(dir, "Structured");
    SessionFactory sf = (SessionFactory) Persistence.createEntityManagerFactory("scan");
    Object metamodel = sf.getMetamodel();
    // Only touch()'s body changes, so note stays transient, reads back null, and the metamodel
    // object stays the same.
    Entities.replace(entity, dir, source.replace("touch() {}", "touch() { id = 1L; }"));
    assertNull(EntityReloadTest.saveAndRead(sf, entity));
    assertSame(metamodel, sf.getMetamodel());
    // Without the annotation note becomes a mapped column, a structural change, so the next
    // session rebuilds and the value comes back.
    Entities.replace(entity, dir, Entities.entity("Structured", ""));
    assertEquals("kept", EntityReloadTest.saveAndRead(sf, entity));

    File xmlDir = Entities.compile("StructuredXml", Entities.entity("StructuredXml", ""));
    Class<?> mapped = Entities.load(xmlDir, "StructuredXml");
    sf = new Configuration().addProperties(Entities.H2).addFile(Entities.hbm(xmlDir, "StructuredXml", "")).buildSessionFactory();
    // Entities.hbm moves the file's modification time at least 2000 ms past its old value, so the
    // rewrite is seen even within one timestamp tick.
    Entities.hbm(xmlDir, "StructuredXml", "<property name=\"note\"/>");
    Thread.sleep(300);
    assertEquals("kept", EntityReloadTest.saveAndRead(sf, mapped));
  }
}
