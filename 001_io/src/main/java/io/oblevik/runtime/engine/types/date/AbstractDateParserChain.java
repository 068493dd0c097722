/*
 * Parses text by trying one formatter per link. On a DateTimeParseException the text is handed to
 * the next link, until one link succeeds or the last one throws IllegalArgumentException.
 */
package io.oblevik.runtime.engine.types.date;

import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public abstract class AbstractDateParserChain<T> {

    private AbstractDateParserChain next;

    private final DateTimeFormatter formatter;

    public T parse(String text) {
        try {
            return doParse(text, formatter);
        } catch (DateTimeParseException e) {
            // Only a DateTimeParseException moves on to the next link; any other runtime exception
            // from doParse propagates at once.
            return nextOrThrow(text, e);
        }
    }

    protected abstract T doParse(String text, DateTimeFormatter formatter);

    private T nextOrThrow(String text, DateTimeParseException e) {
        if (next != null) {
            return (T) next.parse(text);
        } else {
            // The last link's parse failure is kept as the cause.
            throw new IllegalArgumentException("Cannot parse date string [" + text + "]", e);
        }
    }

    public void setNext(AbstractDateParserChain next) {
        this.next = next;
    }

}
