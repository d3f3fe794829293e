package org.zeroturnaround.javarebel.integration.hibernate5.cbp;

import javassist.ClassPool;
import javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/** Stops the old factory's cache manager when the rebuilt one starts one of the same name. */
public class DefaultCacheManagerCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CacheImplCBP.makeReplaceable(cp, ctClass, "\"cacheManager:\" + getCacheManagerConfiguration().globalJmxStatistics().cacheManagerName()", "stop");
  }
}
