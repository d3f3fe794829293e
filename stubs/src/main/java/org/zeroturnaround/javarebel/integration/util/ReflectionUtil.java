/* Stand-in for the host agent's SDK. */
package org.zeroturnaround.javarebel.integration.util;

import java.lang.reflect.Field;

public class ReflectionUtil {
  /** The value of the named field, declared in the object's class or a superclass. */
  public static Object getFieldValue(Object target, String name) {
    for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
      try {
        Field field = c.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
      } catch (NoSuchFieldException e) {
        // look in the superclass
      } catch (IllegalAccessException e) {
        throw new IllegalStateException(e);
      }
    }
    throw new IllegalArgumentException("No field " + name + " in " + target.getClass());
  }
}
