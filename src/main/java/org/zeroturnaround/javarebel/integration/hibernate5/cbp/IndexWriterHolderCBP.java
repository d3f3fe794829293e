package org.zeroturnaround.javarebel.integration.hibernate5.cbp;

import javassist.ClassPool;
import javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/** Closes the old factory's index writer, and so frees its lock, when the rebuilt one opens the same index. */
public class IndexWriterHolderCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CacheImplCBP.makeReplaceable(cp, ctClass, "\"index:\" + indexName", "closeIndexWriter");
  }
}
