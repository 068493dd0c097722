/*
 * Builds a framed text banner from named sections of key-value properties and writes it as a
 * single info log entry. The banner has a dashed rule, then each section's centered header
 * followed by its properties, then a closing rule. Sections and properties print in their maps'
 * iteration order, which the LinkedHashMap factories keep as insertion order.
 */
package io.oblevik.runtime.core.logger;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class OblevikBannerPrinter {

	private static final int FRAME_WIDTH = 185;
	private static final int CONTENT_WIDTH = 181;
	private static final int COLUMN_WIDTH = 89;

	private static final String SEPARATOR = "-";
	private static final String FRAME_LEFT = SEPARATOR + StringUtils.SPACE;
	private static final String FRAME_RIGHT = StringUtils.SPACE + SEPARATOR;
	private static final String CONFIGURATION_SEPARATOR = SEPARATOR.repeat(FRAME_WIDTH);
	private static final int WORD_SPACING = 2;

	public void printBanner(final Map<String, Map<String, Object>> sections) {
		StringBuilder content = new StringBuilder("\n");
		printConfigurationSeparator(content);
		printSections(content, sections);
		printConfigurationSeparator(content);
		log.info("{}", content);
	}

	private void printConfigurationSeparator(final StringBuilder content) {
		content.append(CONFIGURATION_SEPARATOR).append("\n");
	}

	private void printSections(final StringBuilder content,
			final Map<String, Map<String, Object>> sections) {
		for (final Entry<String, Map<String, Object>> sectionEntry : sections.entrySet()) {
			printSectionSeparator(content, sectionEntry.getKey());
			for (final Entry<String, Object> property : sectionEntry.getValue().entrySet()) {
				printSectionProperty(content, property.getKey(), property.getValue());
			}
		}
	}

	private void printSectionSeparator(final StringBuilder content, String header) {
		// Centers the header in the 185-wide rule with one space on each side, and an odd leftover
		// goes to the right. For example, a 4-character header gets (185-4-2)/2 = 89 dashes on the
		// left and 185-(89+2+4) = 90 on the right. Headers longer than 183 characters give
		// negative counts, which String.repeat rejects.
		final int leftPaddingSize = (FRAME_WIDTH - header.length() - WORD_SPACING) / 2;
		final int rightPaddingSize = FRAME_WIDTH - (leftPaddingSize + WORD_SPACING + header.length());
		content.append(SEPARATOR.repeat(leftPaddingSize))
				.append(StringUtils.SPACE)
				.append(header)
				.append(StringUtils.SPACE)
				.append(SEPARATOR.repeat(rightPaddingSize))
				.append("\n");
	}

	private void printSectionProperty(final StringBuilder content, final String key,
			final Object value) {
		// Keys are right-aligned and values left-aligned in 89-wide columns, so a row is
		// 2+89+3+89+2 = 185 wide. Padding never truncates, so longer entries widen their row, and
		// a null value prints as "null".
		content.append(FRAME_LEFT)
				.append(StringUtils.leftPad(key, COLUMN_WIDTH))
				.append(" : ")
				.append(StringUtils.rightPad(String.valueOf(value), COLUMN_WIDTH))
				.append(FRAME_RIGHT)
				.append("\n");
	}

	public static Map<String, Map<String, Object>> createSections() {
		return new LinkedHashMap<>();
	}
	
	public static Map<String, Object> createSection() {
		return new LinkedHashMap<>();
	}
}
