/* Stand-in for the host agent's SDK. */
package org.zeroturnaround.javarebel.reloadinfo;

import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

/** Compares a class with its previous version. */
public class ReloadInfoIntegration {
  public boolean isClassHierarchyOrAnnotationsChanged(Class<?> current, Class<?> old) {
    return !String.valueOf(current.getGenericSuperclass()).equals(String.valueOf(old.getGenericSuperclass()))
        || !Arrays.toString(current.getGenericInterfaces()).equals(Arrays.toString(old.getGenericInterfaces()))
        || !annotations(current).equals(annotations(old));
  }

  public boolean isClassFieldsOrAnnotationsChanged(Class<?> current, Class<?> old) {
    return !fields(current).equals(fields(old));
  }

  private static Set<String> fields(Class<?> klass) {
    Set<String> fields = new TreeSet<>();
    for (Field field : klass.getDeclaredFields()) {
      fields.add(field.toGenericString() + annotations(field));
    }
    return fields;
  }

  private static Set<String> annotations(AnnotatedElement element) {
    Set<String> annotations = new TreeSet<>();
    for (Object annotation : element.getDeclaredAnnotations()) {
      annotations.add(annotation.toString());
    }
    return annotations;
  }
}
