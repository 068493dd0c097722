package io.oblevik.runtime.invoker.context;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;

public class RhinoContextFactory extends ContextFactory {

   private final RhinoClassShutter classShutter;

   public RhinoContextFactory() {

      super();
      classShutter = new RhinoClassShutter();
   }

   @Override
   protected Context makeContext() {
      Context ctx = super.makeContext();
      ctx.setClassShutter(classShutter);
      return ctx;
   }
}
