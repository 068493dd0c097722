/*
 * Builds the fixed chain of ISO formatters that LocalDateType falls back to when a pattern fails.
 * The head is BASIC_ISO_DATE, followed by ISO_LOCAL_DATE, ISO_OFFSET_DATE, ISO_DATE,
 * ISO_ORDINAL_DATE and ISO_WEEK_DATE, and the first link that parses wins.
 */
package io.oblevik.runtime.engine.types.date;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

class LocalDateParserChain extends AbstractDateParserChain<LocalDate> {

    private LocalDateParserChain(DateTimeFormatter formatter) {
        super(formatter);
    }

    @Override
    protected LocalDate doParse(String text, DateTimeFormatter formatter) {
        return LocalDate.parse(text, formatter);
    }

    static LocalDateParserChain build() {
        LocalDateParserChain basicIsoDate = new LocalDateParserChain(DateTimeFormatter.BASIC_ISO_DATE);
        LocalDateParserChain isoLocalDate = new LocalDateParserChain(DateTimeFormatter.ISO_LOCAL_DATE);
        basicIsoDate.setNext(isoLocalDate);
        LocalDateParserChain isoOffsetDate = new LocalDateParserChain(DateTimeFormatter.ISO_OFFSET_DATE);
        isoLocalDate.setNext(isoOffsetDate);
        LocalDateParserChain isoDate = new LocalDateParserChain(DateTimeFormatter.ISO_DATE);
        isoOffsetDate.setNext(isoDate);
        LocalDateParserChain isoOrdinalDate = new LocalDateParserChain(DateTimeFormatter.ISO_ORDINAL_DATE);
        isoDate.setNext(isoOrdinalDate);
        LocalDateParserChain isoWeekDate = new LocalDateParserChain(DateTimeFormatter.ISO_WEEK_DATE);
        isoOrdinalDate.setNext(isoWeekDate);
        // Only the head is returned and the others are reached only through setNext, so this
        // wiring order decides which format is tried first.
        return basicIsoDate;
    }
}
