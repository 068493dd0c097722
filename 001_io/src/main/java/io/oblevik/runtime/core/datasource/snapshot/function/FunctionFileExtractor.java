/*
 * Reads a script file whose extension names its language and splits it into a leading attribute
 * block and the script body, returned as a FunctionResult. The public method tries the slash-star
 * block pattern, then the double-hash pattern, and throws MissingFunctionAttributeException when
 * neither matches the whole file. The matched block is cleaned according to which pattern won,
 * unescaped, and parsed as TOML into a FunctionAttributesModel. The type comes from the file
 * extension alone.
 */
package io.oblevik.runtime.core.datasource.snapshot.function;

import com.moandjiezana.toml.Toml;

import io.oblevik.runtime.function.FunctionType;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.translate.LookupTranslator;

public class FunctionFileExtractor {

  private static final String DEFAULT_FUNCTION_REGEX = "\\s*/\\*(.*?)\\*/\\R{0,2}(.*)";
  private static final String HASH_COMMENT_FUNCTION_REGEX = "\\s*##(.*?)##\\R{0,2}(.*)";

  private final LookupTranslator unescaper;
  private final Pattern functionDefaultPattern;
  private final Pattern functionHashedCommentPattern;

  public FunctionFileExtractor() {
    Map<CharSequence, CharSequence> unescapeMap = Map.of("\\\\", "\\", "\\/", "/");
    this.unescaper = new LookupTranslator(unescapeMap);
    this.functionDefaultPattern = Pattern.compile(DEFAULT_FUNCTION_REGEX, Pattern.DOTALL);
    this.functionHashedCommentPattern = Pattern.compile(HASH_COMMENT_FUNCTION_REGEX, Pattern.DOTALL);
  }

  /**
   * The extension comparison is case-sensitive: "js", "py" and "groovy" map to a type, while "JS",
   * any other extension or a name without one gives null.
   */
  private static FunctionType getFunctionType(Path file) {
    String extension = FilenameUtils.getExtension(file.toString());
    return switch (extension) {
      case "js" -> FunctionType.RHINO;
      case "py" -> FunctionType.PYTHON;
      case "groovy" -> FunctionType.GROOVY;
      default -> null;
    };
  }

  public FunctionResult readAttributesFromMatcher(Path file) throws IOException {
    String body = readStringFromFile(file);
    Matcher matcher = functionDefaultPattern.matcher(body);
    if (isMatcherForArgumentsNotQualified(matcher)) {
      matcher = functionHashedCommentPattern.matcher(body);
      if (isMatcherForArgumentsNotQualified(matcher)) {
        throw new MissingFunctionAttributeException(file.toString());
      }
    }
    FunctionAttributesModel attributes = readAttributesFromMatcher(matcher);
    String impl = matcher.group(2);
    return new FunctionResult(attributes, impl, getFunctionType(file));
  }

  private FunctionAttributesModel readAttributesFromMatcher(Matcher matcher) {
    return new Toml()
        .read(unescaper.translate(getCommentedAttributesFrom(matcher)))
        .to(FunctionAttributesModel.class);
  }

  private String getCommentedAttributesFrom(Matcher matcher) {
    // Pattern does not override equals, so this is an identity test against the hashed pattern
    // compiled in the constructor.
    if (functionHashedCommentPattern.equals(matcher.pattern())) {
      // hashed comment lines start with '#': drop the markers and keep the part from "categories" on
      String tmpBody = StringUtils.substringAfter(matcher.group(1), "# categories").replaceAll("#\\s", "");
      // A group 1 with the lines "# categories = ['x']" and "# logLevel = 'INFO'" yields
      // "categories = ['x']" and "logLevel = 'INFO'". Any lines before the categories line are
      // discarded, and without that line only "categories" is returned.
      return "categories" + tmpBody;
    }
    return matcher.group(1);
  }

  private boolean isMatcherForArgumentsNotQualified(Matcher matcher) {
    return matcher.matches() == false || matcher.groupCount() != 2;
  }

  private String readStringFromFile(Path file) throws IOException {
    return Files.readString(file, StandardCharsets.UTF_8);
  }
}
