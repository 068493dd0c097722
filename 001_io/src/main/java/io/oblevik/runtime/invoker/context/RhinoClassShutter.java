/*
 * Decides which Java classes Rhino scripts may reach. A few named classes are refused with a
 * logged warning and a RhinoSecurityException. Any other class is visible only if it is in the
 * engine's package, on the allowlist, a nested java.util class, or a class registered through
 * allow. The registered set belongs to the instance and only grows, so it applies to every context
 * using this shutter.
 */
package io.oblevik.runtime.invoker.context;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.mozilla.javascript.ClassShutter;

@Slf4j
public class RhinoClassShutter implements ClassShutter {

   private static final Set<String> REJECTED;

   private static final String ENGINE_PACKAGE = "io.oblevik.";

   /**
    * Besides the engine's own classes, scripts see only these value classes, the packages that lead
    * to them, the nested classes of java.util (collection views) and the classes of the objects
    * that the program hands to them; any other class is hidden.
    */
   private static final Set<String> ALLOWED = Set.of(
         "java.lang", "java.math", "java.util",
         "java.lang.Object", "java.lang.String", "java.lang.Boolean", "java.lang.Character", "java.lang.Number",
         "java.lang.Byte", "java.lang.Short", "java.lang.Integer", "java.lang.Long", "java.lang.Float",
         "java.lang.Double", "java.lang.Math",
         "java.math.BigDecimal", "java.math.BigInteger", "java.math.RoundingMode", "java.math.MathContext",
         "java.util.Date", "java.util.ArrayList", "java.util.LinkedList", "java.util.HashMap",
         "java.util.LinkedHashMap", "java.util.TreeMap", "java.util.HashSet", "java.util.LinkedHashSet",
         "java.util.TreeSet");

   /**
    * Accepts names such as java.util.HashMap$KeySet, the runtime classes of collection views
    * returned by allowlisted types.
    */
   private static final Pattern JAVA_UTIL_NESTED = Pattern.compile("java\\.util\\.\\w+\\$[\\w$]+");

   /**
    * Concurrent set, so allow may add classes while contexts check visibility on other threads.
    */
   private final Set<String> handedInClasses = ConcurrentHashMap.newKeySet();

   static {
      REJECTED = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
            "java.lang.System",
            "java.lang.Runtime",
            "java.lang.ProcessImpl",
            "java.lang.reflect.Method")));
   }

   @Override
   public boolean visibleToScripts(String fullClassName) {
      // Rejected names throw instead of returning false, so the script is aborted rather than the
      // class just being hidden.
      if (REJECTED.contains(fullClassName)) {
         log.warn("rhino security alert: trying to use java class [{}]", fullClassName);
         throw new RhinoSecurityException();
      }
      return isAllowed(fullClassName);
   }

   /**
    * Adds only the exact class name, not its superclasses or interfaces.
    */
   void allow(Class<?> handedInClass) {
      handedInClasses.add(handedInClass.getName());
   }

   private boolean isAllowed(String fullClassName) {
      // The engine prefix ends with a dot, so a package such as io.oblevikx does not match.
      return fullClassName.startsWith(ENGINE_PACKAGE) || ALLOWED.contains(fullClassName)
            || JAVA_UTIL_NESTED.matcher(fullClassName).matches() || handedInClasses.contains(fullClassName);
   }
}
