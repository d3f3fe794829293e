/*
 * Builds a native session factory on an in-memory H2 database and a JPA factory for the unit named
 * notes, then loops forever: each pass opens and closes a session and an entity manager, prints
 * every entity.attribute name that each factory's metamodel holds, and sleeps three seconds.
 */
package example;

import java.util.Set;
import java.util.TreeSet;

import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;
import javax.persistence.metamodel.Attribute;
import javax.persistence.metamodel.EntityType;
import javax.persistence.metamodel.Metamodel;

import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

/** Prints every few seconds what its two factories map; edit and recompile Note or its mapping to see them rebuilt. */
public class Main {
  public static void main(String[] args) throws Exception {
    // DB_CLOSE_DELAY=-1 keeps the named in-memory database alive after its last connection closes;
    // update alters tables without dropping them.
    SessionFactory sf = new Configuration().setProperty("hibernate.connection.url", "jdbc:h2:mem:native;DB_CLOSE_DELAY=-1")
        .setProperty("hibernate.hbm2ddl.auto", "update").addResource("example/Note.hbm.xml").buildSessionFactory();
    EntityManagerFactory emf = Persistence.createEntityManagerFactory("notes");
    while (true) {
      sf.openSession().close();
      emf.createEntityManager().close();
      System.out.println("SessionFactory maps " + mapped(sf.getMetamodel()) + ", EntityManagerFactory maps " + mapped(emf.getMetamodel()));
      Thread.sleep(3000);
    }
  }

  static Set<String> mapped(Metamodel metamodel) {
    // A TreeSet sorts the names, so each printed line is in a stable order.
    Set<String> mapped = new TreeSet<>();
    for (EntityType<?> entity : metamodel.getEntities()) {
      for (Attribute<?, ?> attribute : entity.getAttributes()) {
        mapped.add(entity.getName() + "." + attribute.getName());
      }
    }
    return mapped;
  }
}
