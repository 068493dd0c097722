/*
 * Signals a script's attempt to reach a Java class the shutter rejects.
 */
package io.oblevik.runtime.invoker.context;

public class RhinoSecurityException extends SecurityException {

   public RhinoSecurityException() {
      super("Rhino security violation");
   }
}
