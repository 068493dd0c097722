package io.oblevik.runtime.invoker.context;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;

public class RhinoContextFactory extends ContextFactory {

   private final RhinoClassShutter sandboxSutter;

   public RhinoContextFactory() {

      super();
      sandboxSutter = new RhinoClassShutter();
   }

   @Override
   protected Context makeContext() {
      Context ctx = super.makeContext();
      ctx.setClassShutter(sandboxSutter);
      return ctx;
   }
}
