package org.zeroturnaround.javarebel.integration.hibernate5.cbp;

import javassist.ClassPool;
import javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/** Assembles a cache entry made before a property was added, with that property empty, instead of failing. */
public class StandardCacheEntryImplCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.getDeclaredField("disassembledState").setModifiers(javassist.Modifier.PRIVATE);
    ctClass.getDeclaredMethod("assemble").insertBefore("if (disassembledState.length < $3.getPropertyTypes().length)"
        + " disassembledState = (java.io.Serializable[]) java.util.Arrays.copyOf(disassembledState, $3.getPropertyTypes().length);");
  }
}
