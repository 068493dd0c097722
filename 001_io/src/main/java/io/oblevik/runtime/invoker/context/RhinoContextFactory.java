package io.oblevik.runtime.invoker.context;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;

public class RhinoContextFactory extends ContextFactory {

   private final RhinoClassShutter classShutter;

   public RhinoContextFactory() {

      super();
      classShutter = new RhinoClassShutter();
   }

   /**
    * Lets scripts see the class of an object that the program hands to them.
    */
   public void allow(Object handedIn) {
      if (handedIn != null) {
         classShutter.allow(handedIn.getClass());
      }
   }

   @Override
   protected Context makeContext() {
      Context ctx = super.makeContext();
      ctx.setClassShutter(classShutter);
      return ctx;
   }
}
