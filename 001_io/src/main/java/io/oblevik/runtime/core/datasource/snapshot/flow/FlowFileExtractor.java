/*
 * Reads a flow script file and splits it into a leading attribute block and the flow body,
 * returning both as a FunctionResult typed FLOW. The public method tries the slash-star block
 * pattern first and falls back to the double-hash pattern. Whichever matcher succeeds is passed
 * on, and its pattern decides how group 1 is cleaned before it is unescaped and parsed as TOML
 * into a FunctionAttributesModel. Group 2, the text after the block and up to two line breaks,
 * becomes the body.
 */
package io.oblevik.runtime.core.datasource.snapshot.flow;

import com.moandjiezana.toml.Toml;

import io.oblevik.runtime.core.datasource.snapshot.function.FunctionAttributesModel;
import io.oblevik.runtime.core.datasource.snapshot.function.FunctionResult;
import io.oblevik.runtime.core.datasource.snapshot.function.MissingFunctionAttributeException;
import io.oblevik.runtime.function.FunctionType;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.translate.LookupTranslator;

public class FlowFileExtractor {

  /**
   * Group 1 lazily takes everything up to the first closing marker; DOTALL lets both groups span
   * lines.
   */
  private static final String DEFAULT_FLOW_REGEX = "\\s*/\\*(.*?)\\*/\\R{0,2}(.*)";
  private static final String HASH_COMMENT_FLOW_REGEX = "\\s*##(.*?)##\\R{0,2}(.*)";

  private final LookupTranslator unescaper;
  private final Pattern flowDefaultPattern;
  private final Pattern flowHashedCommentPattern;

  public FlowFileExtractor() {
    Map<CharSequence, CharSequence> unescapeMap = new HashMap<>();
    // Turns a doubled backslash into one and a backslash-slash into a plain slash before the text
    // reaches the TOML parser.
    unescapeMap.put("\\\\", "\\");
    unescapeMap.put("\\/", "/");
    this.unescaper = new LookupTranslator(unescapeMap);
    this.flowDefaultPattern = Pattern.compile(DEFAULT_FLOW_REGEX, Pattern.DOTALL);
    this.flowHashedCommentPattern = Pattern.compile(HASH_COMMENT_FLOW_REGEX, Pattern.DOTALL);
  }

  public FunctionResult readAttributesFromMatcher(Path file) throws IOException {
    String body = readStringFromFile(file);
    Matcher matcher = flowDefaultPattern.matcher(body);
    // matches() must cover the whole file, so any text other than whitespace before the opening
    // marker makes the pattern fail.
    if (isMatcherForArgumentsNotQualified(matcher)) {
      matcher = flowHashedCommentPattern.matcher(body);
      if (isMatcherForArgumentsNotQualified(matcher)) {
        throw new MissingFunctionAttributeException(file.toString());
      }
    }
    FunctionAttributesModel attributes = readAttributesFromMatcher(matcher);
    String impl = matcher.group(2);
    return new FunctionResult(attributes, impl, FunctionType.FLOW);
  }

  private FunctionAttributesModel readAttributesFromMatcher(Matcher matcher) {
    return new Toml()
        .read(unescaper.translate(getCommentedAttributesFrom(matcher)))
        .to(FunctionAttributesModel.class);
  }

  private String getCommentedAttributesFrom(Matcher matcher) {
    if (flowHashedCommentPattern == matcher.pattern()) {
      // hashed comment lines start with '#': drop the markers and keep the part from "categories" on
      String tmpBody = StringUtils.substringAfter(matcher.group(1), "# categories").replaceAll("#\\s", "");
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
