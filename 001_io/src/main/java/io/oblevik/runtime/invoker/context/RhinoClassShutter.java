package io.oblevik.runtime.invoker.context;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.mozilla.javascript.ClassShutter;

@Slf4j
public class RhinoClassShutter implements ClassShutter {

   private static final Set<String> REJECTED;

   static {
      REJECTED = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
            "java.lang.System",
            "java.lang.Runtime",
            "java.lang.ProcessImpl",
            "java.lang.reflect.Method")));
   }

   @Override
   public boolean visibleToScripts(String fullClassName) {
      if (REJECTED.contains(fullClassName)) {
         log.warn("rhino security alert: trying to use java class [{}]", fullClassName);
         throw new RhinoSecurityException();
      }
      return true;
   }
}
