package org.zeroturnaround.javarebel.integration.hibernate5;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

import javax.tools.ToolProvider;

/** Test entities compiled into a directory of their own, so the host watches and reloads them. */
class Entities {

  static final Properties H2 = new Properties();

  static {
    H2.put("hibernate.connection.url", "jdbc:h2:mem:test;DB_CLOSE_DELAY=-1");
    H2.put("hibernate.hbm2ddl.auto", "update");
  }

  static String entity(String name, String fieldAnnotation) {
    return "@javax.persistence.Entity public class " + name + " { @javax.persistence.Id @javax.persistence.GeneratedValue"
        + " public Long id; " + fieldAnnotation + " public String note; public void touch() {} }";
  }

  static File compile(String name, String source) throws Exception {
    File dir = Files.createTempDirectory(name).toFile();
    File java = new File(dir, name + ".java");
    Files.writeString(java.toPath(), source);
    if (ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", System.getProperty("java.class.path"), java.getPath()) != 0) {
      throw new IllegalStateException(source);
    }
    java.delete();
    return dir;
  }

  static Class<?> load(File dir, String name) throws Exception {
    ClassLoader cl = new URLClassLoader(new URL[] {dir.toURI().toURL()}, Entities.class.getClassLoader());
    Thread.currentThread().setContextClassLoader(cl);
    return cl.loadClass(name);
  }

  /** Writes the mapping file of the class, with the given properties beside its id. */
  static File hbm(File dir, String name, String properties) throws Exception {
    return write(new File(dir, name + ".hbm.xml"), "<hibernate-mapping default-access=\"field\"><class name=\"" + name + "\">"
        + "<id name=\"id\"><generator class=\"native\"/></id>" + properties + "</class></hibernate-mapping>");
  }

  /** Writes the file with a modification time later than the one it had. */
  static File write(File file, String text) throws Exception {
    long last = file.lastModified();
    file.getParentFile().mkdirs();
    Files.writeString(file.toPath(), text);
    file.setLastModified(Math.max(last + 2000, file.lastModified()));
    return file;
  }

  /** Puts another version of the class file in place, then waits for the host's reload and the checker's interval. */
  static void replace(Class<?> klass, File dir, String source) throws Exception {
    String name = klass.getName() + ".class";
    File target = new File(dir, name);
    Files.copy(new File(compile(klass.getName(), source), name).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    target.setLastModified(System.currentTimeMillis() + 2000);
    Thread.sleep(1000);
  }
}
