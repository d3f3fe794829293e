/*
 * JPA entity with a generated id and a text column; tag stays unmapped.
 */
package example;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Transient;

@Entity
public class Note {
  @Id @GeneratedValue Long id;
  String text;
  @Transient String tag;
}
