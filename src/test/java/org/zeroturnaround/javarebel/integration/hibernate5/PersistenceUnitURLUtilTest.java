/*
 * Calls checkForRootURLScanningBug with a plain file URL and with vfs URLs whose stream holds an
 * empty jar, a jar with one entry, or cannot be opened. It also tries a scanner object of a class
 * named VirtualFileSystemArchiveDescriptor. Of the cases shown, only the empty jar paired with an
 * ordinary object is reported. The vfs URLs use an in-memory handler, so no real vfs is needed.
 */
package org.zeroturnaround.javarebel.integration.hibernate5;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javassist.ClassPool;
import org.junit.Test;

/** When the original vfs location of a persistence unit is to be used. */
public class PersistenceUnitURLUtilTest {

  @Test
  public void rootUrlScanningBug() throws Exception {
    // A URL that is not a vfs one is not reported.
    assertFalse(PersistenceUnitURLUtil.checkForRootURLScanningBug(new URL("file:/app/"), null));
    // An empty jar with a descriptor of any other class counts as the bug.
    assertTrue(PersistenceUnitURLUtil.checkForRootURLScanningBug(vfs(jar(false)), new Object()));
    // A jar with one entry is not empty, so it is not reported.
    assertFalse(PersistenceUnitURLUtil.checkForRootURLScanningBug(vfs(jar(true)), null));
    // A stream that fails to open gives false rather than an exception.
    assertFalse(PersistenceUnitURLUtil.checkForRootURLScanningBug(vfs(null), null));
    // An empty class with that name is made in memory, so the test has an object of it without the
    // server's class on the class path.
    byte[] replacement = new ClassPool(true).makeClass("org.jboss.as.jpa.hibernate5.VirtualFileSystemArchiveDescriptor").toBytecode();
    Object scanner = new ClassLoader() {
      Object define() throws Exception {
        // With a null name, defineClass takes the class name from the bytes.
        return defineClass(null, replacement, 0, replacement.length).getConstructor().newInstance();
      }
    }.define();
    assertFalse(PersistenceUnitURLUtil.checkForRootURLScanningBug(vfs(jar(false)), scanner));
  }

  private static byte[] jar(boolean withEntry) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // With no entry written, the archive holds only its end record; this constructor writes no
    // manifest either.
    try (JarOutputStream jar = new JarOutputStream(bytes)) {
      if (withEntry) {
        jar.putNextEntry(new ZipEntry("A.class"));
      }
    }
    return bytes.toByteArray();
  }

  /** A vfs URL whose stream gives the bytes, or fails to open when there are none. */
  private static URL vfs(byte[] content) throws Exception {
    // Passing the handler to the URL constructor means the vfs scheme needs no registered protocol
    // handler.
    return new URL(null, "vfs:/deployment/app.jar", new URLStreamHandler() {
      protected URLConnection openConnection(URL u) {
        return new URLConnection(u) {
          public void connect() {
          }

          public InputStream getInputStream() throws IOException {
            // A null content stands for an unreadable location, and the stream fails with an
            // IOException.
            if (content == null) {
              throw new IOException("unreadable");
            }
            return new ByteArrayInputStream(content);
          }
        };
      }
    });
  }
}
