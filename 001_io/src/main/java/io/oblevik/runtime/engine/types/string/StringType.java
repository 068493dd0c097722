/*
 * Maps the "string" parameter type to and from StringHolder. Encoding returns the held string,
 * decoding wraps the text unchanged, and conversion turns any object into its string form.
 */
package io.oblevik.runtime.engine.types.string;

import io.oblevik.runtime.engine.annotated.annotations.ParamType;
import io.oblevik.runtime.engine.core.type.Type;

import jakarta.validation.constraints.NotNull;

import java.util.Collection;
import java.util.Objects;
import java.util.stream.Collectors;

@ParamType("string")
public class StringType implements Type<StringHolder> {

  @Override
  public String encode(StringHolder holder) {
    return holder.getValue();
  }

  @Override
  public StringHolder decode(String text) {
    return new StringHolder(text);
  }

  @Override
  public StringHolder convert(Object obj) {
    // A null input gives a holder whose value is null, not the text "null".
    return new StringHolder(obj != null ? getAsString(obj) : null);
  }

  private static String getAsString(@NotNull Object obj) {
    // Collections are joined item by item; any other object uses its own toString.
    return obj instanceof Collection<?> ? getCollectionAsString((Collection<?>) obj) : obj.toString();
  }

  private static String getCollectionAsString(Collection<?> collection) {
    // Null items are dropped, and the rest are joined with commas and no spaces, so a list of "a",
    // null and "b" becomes "a,b".
    return collection
      .stream()
      .filter(Objects::nonNull)
      .map(Object::toString)
      .collect(Collectors.joining(String.valueOf(',')));
  }

  @Override
  public StringHolder[] newArray(int size) {
    return new StringHolder[size];
  }
}
