/* Stand-in for the host agent's SDK (the real host is a commercial agent that is not rebuilt here). */
package org.zeroturnaround.javarebel;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.instrument.ClassDefinition;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.nio.file.Files;
import java.security.ProtectionDomain;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.google.common.collect.MapMaker;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.LoaderClassPath;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.support.ResourceUtils;

/**
 * The agent: premain starts the plug-in named by its argument; a transformer runs the registered
 * processors when their class loads; a daemon thread redefines the classes loaded from
 * directories whose class file changed and tells their listeners.
 */
public class Agent implements Integration, ClassFileTransformer {
  static final Agent INTEGRATION = new Agent();
  private static final Logger log = LoggerFactory.getLogger("host");
  private static final Map<Class<?>, byte[]> previousVersions = new MapMaker().weakKeys().makeMap();
  private static Instrumentation instrumentation;

  private final Map<String, List<JavassistClassBytecodeProcessor>> processors = new ConcurrentHashMap<>();
  private final List<Watched> watched = new CopyOnWriteArrayList<>();

  public static void premain(String pluginClass, Instrumentation inst) throws Exception {
    instrumentation = inst;
    inst.addTransformer(INTEGRATION);
    ClassLoader cl = ClassLoader.getSystemClassLoader();
    Plugin plugin = (Plugin) Class.forName(pluginClass, true, cl).getDeclaredConstructor().newInstance();
    if (plugin.checkDependencies(cl, classResources(cl))) {
      plugin.preinit();
      log.infoEcho("Started plug-in {} ({})", plugin.getName(), plugin.getId());
    } else {
      log.infoEcho("Plug-in {} is not started: its dependencies are missing", plugin.getName());
    }
    Thread thread = new Thread(INTEGRATION::watch, "host-class-watcher");
    thread.setDaemon(true);
    thread.start();
  }

  public static ClassResourceSource classResources(ClassLoader cl) {
    return className -> cl.getResource(className.replace('.', '/') + ".class");
  }

  public static byte[] previousVersion(Class<?> klass) {
    return previousVersions.get(klass);
  }

  public static Map<String, List<JavassistClassBytecodeProcessor>> processors() {
    return INTEGRATION.processors;
  }

  public void addIntegrationProcessor(ClassLoader cl, String className, JavassistClassBytecodeProcessor processor) {
    processors.computeIfAbsent(className, k -> new CopyOnWriteArrayList<>()).add(processor);
  }

  public void addIntegrationProcessor(ClassLoader cl, String[] classNames, JavassistClassBytecodeProcessor processor) {
    for (String className : classNames) {
      addIntegrationProcessor(cl, className, processor);
    }
  }

  public void addIntegrationProcessor(String className, JavassistClassBytecodeProcessor processor) {
    addIntegrationProcessor(null, className, processor);
  }

  public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
    if (redefined == null && name != null && loader != null && domain != null && domain.getCodeSource() != null) {
      URL location = domain.getCodeSource().getLocation();
      if (ResourceUtils.isFileURL(location) && location.getPath().endsWith("/")) {
        File file = new File(location.getPath(), name + ".class");
        watched.add(new Watched(loader, name.replace('/', '.'), file, bytes));
      }
    }
    List<JavassistClassBytecodeProcessor> list = name == null ? null : processors.get(name.replace('/', '.'));
    if (list == null) {
      return null;
    }
    try {
      ClassPool cp = new ClassPool(true);
      if (loader != null) {
        cp.insertClassPath(new LoaderClassPath(loader));
      }
      CtClass ctClass = cp.makeClass(new ByteArrayInputStream(bytes));
      for (JavassistClassBytecodeProcessor processor : list) {
        processor.process(cp, loader, ctClass);
      }
      return ctClass.toBytecode();
    } catch (Throwable e) {
      log.error("Processing {} failed, it loads unpatched", name, e);
      return null;
    }
  }

  private void watch() {
    int interval = ConfigurationFactory.getInstance().getCheckInterval();
    while (true) {
      try {
        Thread.sleep(interval);
      } catch (InterruptedException e) {
        return;
      }
      for (Watched w : watched) {
        w.checkForChange();
      }
    }
  }

  private class Watched {
    final WeakReference<ClassLoader> loader;
    final String name;
    final File file;
    long lastModified;
    byte[] bytes;

    Watched(ClassLoader loader, String name, File file, byte[] bytes) {
      this.loader = new WeakReference<>(loader);
      this.name = name;
      this.file = file;
      this.lastModified = file.lastModified();
      this.bytes = bytes;
    }

    void checkForChange() {
      ClassLoader cl = loader.get();
      if (cl == null) {
        watched.remove(this);
      } else if (file.lastModified() != lastModified && file.isFile()) {
        lastModified = file.lastModified();
        try {
          byte[] newBytes = Files.readAllBytes(file.toPath());
          Class<?> klass = Class.forName(name, false, cl);
          instrumentation.redefineClasses(new ClassDefinition(klass, newBytes));
          previousVersions.put(klass, bytes);
          bytes = newBytes;
          log.infoEcho("Reloaded class {}", name);
          ReloaderFactory.getInstance().fireReloaded(klass);
        } catch (Throwable e) {
          log.warn("Class {} could not be redefined (the JVM allows only method bodies and annotations): {}", name, e);
        }
      }
    }
  }
}
