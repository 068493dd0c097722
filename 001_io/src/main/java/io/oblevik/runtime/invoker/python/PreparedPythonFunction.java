/*
 * Holds the Python source that defines one function under its virtual name, built once from the
 * function's args and body by the preprocessor; the invoker caches it by implId and defines it in
 * each thread's interpreter.
 */
package io.oblevik.runtime.invoker.python;

import io.oblevik.runtime.invoker.PythonPreprocessor;
import io.oblevik.runtime.model.PythonFunction;

public class PreparedPythonFunction {

  final int implId;
  final String functionDefinition;
  final String virtualName;
  public PreparedPythonFunction(PythonFunction function){
    implId = function.getImplId();
    virtualName = function.getVirtualName();
    functionDefinition = new PythonPreprocessor().apply(virtualName, function.getArgs(), function.getBody());
  }

  public String getFunctionDefinition() {
    return functionDefinition;
  }

  @Override
  public String toString() {
    return "PreparedPythonFunction[#" +  implId + ", vname=" + virtualName + "]";
  }

}
