/*
 * Builds univocity CSV writers and parsers that all use ';' as the delimiter. Writers come in two
 * forms: one maps beans of a given type to rows, the other has quoting turned off. Parsers take
 * the first row as headers, detect the line separator and hand rows to a supplied processor. parse
 * combines this with a bean list processor to read a whole file into objects.
 */
package io.oblevik.runtime.helper.snapshot;

import com.univocity.parsers.common.Context;
import com.univocity.parsers.common.processor.BeanListProcessor;
import com.univocity.parsers.common.processor.BeanWriterProcessor;
import com.univocity.parsers.common.processor.core.Processor;
import com.univocity.parsers.csv.CsvParser;
import com.univocity.parsers.csv.CsvParserSettings;
import com.univocity.parsers.csv.CsvWriter;
import com.univocity.parsers.csv.CsvWriterSettings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

public class CsvUtils {

    private static final char CSV_DELIMITER = ';';

    public static CsvWriter getSkipQuoteCsvWriter(Writer writer) {
        return new CsvWriter(writer, skipQuoteSettings());
    }

    public static CsvWriter getCsvWriter(Writer writer, Class<?> beanType) {
        return new CsvWriter(writer, writerSettings(beanType));
    }


    private static CsvWriterSettings writerSettings(Class<?> beanType) {
        CsvWriterSettings settings = commonWriterSettings();
        settings.setRowWriterProcessor(new BeanWriterProcessor<>(beanType));
        return settings;
    }

    private static CsvWriterSettings skipQuoteSettings() {
        CsvWriterSettings settings = commonWriterSettings();
        // Setting the quote and quote-escape characters to NUL and disabling quote escaping makes
        // fields be written without quote characters or escapes.
        settings.getFormat().setQuote('\0');
        settings.getFormat().setQuoteEscape('\0');
        settings.setQuoteEscapingEnabled(false);
        return settings;
    }

    private static CsvWriterSettings commonWriterSettings() {
        CsvWriterSettings settings = new CsvWriterSettings();
        settings.getFormat().setDelimiter(CSV_DELIMITER);
        return settings;
    }

    public static <T extends Context> CsvParser getCsvParser(Processor<T> processor) {
        return new CsvParser(parserSettings(processor));
    }

    /**
     * This is an instance method, unlike the static factories. The reader is closed once parsing
     * ends, and the processor collects one bean per data row after the header.
     */
    public <T> List<T> parse(Path file, Class<T> clazz) throws IOException {
        BeanListProcessor<T> rowProcessor = new BeanListProcessor<>(clazz);
        CsvParser parser = new CsvParser(parserSettings(rowProcessor));

        try(BufferedReader reader = Files.newBufferedReader(file)) {
            parser.parse(reader);
        }

        return rowProcessor.getBeans();
    }

    private static <T extends Context> CsvParserSettings parserSettings(Processor<T> processor) {
        CsvParserSettings settings = new CsvParserSettings();
        settings.getFormat().setDelimiter(CSV_DELIMITER);
        settings.setLineSeparatorDetectionEnabled(true);
        // The first line is consumed as headers, which bean processors use to match columns to
        // fields.
        settings.setHeaderExtractionEnabled(true);
        settings.setProcessor(processor);
        return settings;
    }
}
