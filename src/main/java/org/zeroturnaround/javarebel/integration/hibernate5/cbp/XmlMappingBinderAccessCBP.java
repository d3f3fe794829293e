/*
 * Adds a URL set to the XML mapping binder class and makes each bind overload record the source of
 * the mapping there before the binding runs.
 */
package org.zeroturnaround.javarebel.integration.hibernate5.cbp;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtField;
import javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Remembers the URL of every XML mapping read, so that a change to one rebuilds the factory.
 */
public class XmlMappingBinderAccessCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Each binder instance gets its own set, built on a concurrent map so that adds from several
    // threads are allowed; a URL that is read twice is stored once.
    ctClass.addField(CtField.make("public final java.util.Set jrResources = java.util.concurrent.ConcurrentHashMap.newKeySet();", ctClass));
    // getDeclaredMethods with a name returns every overload of bind.
    for (CtMethod m : ctClass.getDeclaredMethods("bind")) {
      // Only the first parameter's type chooses what is recorded.
      String type = m.getParameterTypes()[0].getName();
      // A resource name is resolved through the class loader service and skipped when not found. A
      // File becomes its file URL. A stream access counts only as a FileInputStreamAccess, whose
      // toString must parse as a URL. Every other overload gets an empty block and records
      // nothing.
      m.insertBefore(type.equals("java.lang.String") ? "{ java.net.URL u = classLoaderService.locateResource($1); if (u != null) jrResources.add(u); }"
          : type.equals("java.io.File") ? "jrResources.add($1.toURI().toURL());"
          : type.equals("java.net.URL") ? "jrResources.add($1);"
          : type.endsWith("InputStreamAccess") ? "if ($1 instanceof org.hibernate.boot.archive.internal.FileInputStreamAccess) jrResources.add(new java.net.URL($1.toString()));"
          : "{}");
    }
  }
}
