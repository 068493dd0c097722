/*
 * Rewrites a script line by line so that each for-in loop over one identifier walks its iterable
 * through Java iterator methods. Every other line is copied unchanged into a RhinoPreparedScript.
 * Each call to preprocess appends to the same script.
 */
package io.oblevik.runtime.invoker;

import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RhinoPreprocessor {

   private int uniqueId;
   private final String body;
   private final RhinoPreparedScript script;
   private final static Pattern forPattern;

   static {
      final String identifierRegex = "[\\p{L}_$][\\p{L}\\p{N}_$]*"; //unicode
      final String forRegexTemplate = "^\\s*for\\s*\\(\\s*(?:var)?\\s*(%s)\\s+in\\s+(%s)\\s*\\)\\s*\\{\\s*$";
      final String forRegex = String.format(forRegexTemplate, identifierRegex, identifierRegex);
      forPattern = Pattern.compile(forRegex);
   }

   public RhinoPreprocessor(String body) {
      this.body = body == null ? "" : body.trim();
      this.script = new RhinoPreparedScript(this.body);
   }

   public RhinoPreparedScript preprocess() {
      Scanner scanner = new Scanner(body);
      while (scanner.hasNextLine()) {
         String line = scanner.nextLine();
         // A cheap substring test skips the regex for lines that cannot hold a loop.
         if (line.contains("for")) {
            line = checkFor(line);
         }
         script.appendLine(line);
      }
      scanner.close();
      return script;
   }

   /**
    * Matches only a whole line of the form for (var x in y) {, with var optional. With uniqueId 0,
    * for (item in list) { becomes for ( var $0=list.iterator(); $0.hasNext(); ) { var
    * item=$0.next(); and keeps the open brace, so the original closing brace still ends the loop.
    */
   String checkFor(String line) {
      Matcher m = forPattern.matcher(line);
      if (m.matches()) {
         int cnt = m.groupCount();
         if (cnt == 2) {
            // The per-instance counter gives nested or successive loops distinct iterator
            // variables.
            String it = "$" + uniqueId++;
            String variable = m.group(1);
            String iterable = m.group(2);
            return String.format("for ( var %s=%s.iterator(); %s.hasNext(); ) { var %s=%s.next();", it, iterable, it, variable, it);
         }
      }
      return line;
   }
}
