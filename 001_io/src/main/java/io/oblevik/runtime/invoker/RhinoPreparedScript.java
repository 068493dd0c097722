/*
 * Collects script text line by line in one buffer, putting the default separator between lines,
 * and returns the joined text on demand.
 */
package io.oblevik.runtime.invoker;

import io.oblevik.runtime.engine.util.Separator;

public class RhinoPreparedScript {

   private final StringBuilder buffer;

   public RhinoPreparedScript() {
      buffer = new StringBuilder();
   }

   /**
    * Only presizes the buffer to the body length; the text itself arrives later through
    * appendLine.
    */
   public RhinoPreparedScript(String body) {
      buffer = new StringBuilder(body.length());
   }

   public StringBuilder appendLine(String text) {
      // No separator is added before the first line, so the result never starts with one.
      if (buffer.length() > 0) {
         buffer.append(Separator.DEFAULT.getValue());
      }
      return buffer.append(text);
   }

   public RhinoPreparedScript line(String text) {
      appendLine(text);
      return this;
   }

   public String get() {
      return buffer.toString();
   }
}
