/* Stand-in for the host agent's SDK. */
package org.zeroturnaround.javarebel;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.instrument.ClassDefinition;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.ref.WeakReference;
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
 * Starts the plug-in named by its argument, runs the registered processors as their classes load,
 * and every check interval redefines the classes loaded from directories whose class file changed.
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
    boolean start = plugin.checkDependencies(cl, classResources(cl));
    if (start) plugin.preinit();
    log.infoEcho("Plug-in {} ({}) {}", plugin.getName(), plugin.getId(), start ? "started" : "not started: its dependencies are missing");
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
    for (String className : classNames) addIntegrationProcessor(cl, className, processor);
  }

  public void addIntegrationProcessor(String className, JavassistClassBytecodeProcessor processor) {
    addIntegrationProcessor(null, className, processor);
  }

  public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
    if (name == null || loader == null) return null;
    if (redefined == null && domain != null && domain.getCodeSource() != null && ResourceUtils.isFileURL(domain.getCodeSource().getLocation())) {
      File file = new File(domain.getCodeSource().getLocation().getPath(), name + ".class");
      if (file.isFile()) watched.add(new Watched(loader, name.replace('/', '.'), file, bytes));
    }
    List<JavassistClassBytecodeProcessor> list = processors.get(name.replace('/', '.'));
    if (list == null) return null;
    try {
      ClassPool cp = new ClassPool(true);
      cp.insertClassPath(new LoaderClassPath(loader));
      CtClass ctClass = cp.makeClass(new ByteArrayInputStream(bytes));
      for (JavassistClassBytecodeProcessor processor : list) processor.process(cp, loader, ctClass);
      return ctClass.toBytecode();
    } catch (Throwable e) {
      log.error("Processing {} failed, it loads unpatched", name, e);
      return null;
    }
  }

  private void watch() {
    while (true) {
      try {
        Thread.sleep(ConfigurationFactory.getInstance().getCheckInterval());
      } catch (InterruptedException e) {
        return;
      }
      for (Watched w : watched) w.check();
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

    void check() {
      ClassLoader cl = loader.get();
      if (cl == null) watched.remove(this);
      if (cl == null || file.lastModified() == lastModified || !file.isFile()) return;
      lastModified = file.lastModified();
      try {
        byte[] newBytes = Files.readAllBytes(file.toPath());
        Class<?> klass = Class.forName(name, false, cl);
        // This stub redefines classes only through the JVM's Instrumentation, which rejects adding
        // or removing fields and methods, so such a change logs a warning and the class keeps its
        // old version; the real agent is known for reloading those structural changes as well.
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
