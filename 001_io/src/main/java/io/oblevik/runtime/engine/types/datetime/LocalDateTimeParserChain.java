/*
 * Builds the LocalDateTime fallback chain used by LocalDateTimeType when guess fails. It tries
 * ISO_LOCAL_DATE_TIME, ISO_OFFSET_DATE_TIME, ISO_ZONED_DATE_TIME, ISO_DATE_TIME and then
 * RFC_1123_DATE_TIME, returning the first success.
 */
package io.oblevik.runtime.engine.types.datetime;

import io.oblevik.runtime.engine.types.date.AbstractDateParserChain;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

class LocalDateTimeParserChain extends AbstractDateParserChain<LocalDateTime> {

    private LocalDateTimeParserChain(DateTimeFormatter formatter) {
        super(formatter);
    }

    @Override
    protected LocalDateTime doParse(String text, DateTimeFormatter formatter) {
        // LocalDateTime.parse keeps only the local fields, so an offset or zone in the text is
        // dropped rather than applied. For example, 10:00+02:00 becomes 10:00.
        return LocalDateTime.parse(text, formatter);
    }

    static LocalDateTimeParserChain build() {
        LocalDateTimeParserChain isoLocalDateTime = new LocalDateTimeParserChain(DateTimeFormatter.ISO_LOCAL_DATE_TIME);
        LocalDateTimeParserChain isoOffsetDateTime = new LocalDateTimeParserChain(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
        isoLocalDateTime.setNext(isoOffsetDateTime);
        LocalDateTimeParserChain isoZonedDateTime = new LocalDateTimeParserChain(DateTimeFormatter.ISO_ZONED_DATE_TIME);
        isoOffsetDateTime.setNext(isoZonedDateTime);
        LocalDateTimeParserChain isoDateTime = new LocalDateTimeParserChain(DateTimeFormatter.ISO_DATE_TIME);
        isoZonedDateTime.setNext(isoDateTime);
        LocalDateTimeParserChain rfc1123DateTime = new LocalDateTimeParserChain(DateTimeFormatter.RFC_1123_DATE_TIME);
        isoDateTime.setNext(rfc1123DateTime);
        // Only the head is returned, so the setNext calls above fix the order in which the formats
        // are tried.
        return isoLocalDateTime;
    }


}
