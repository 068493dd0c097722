/*
 * Checks a table name and throws OblevikMappingException at the first rule it breaks. The rules are
 * tried in order: the name is blank, longer than 128 characters, equal (ignoring case) to one of a
 * small set of SQL keywords, or containing a character other than an ASCII letter, digit or
 * underscore. Valid names return normally.
 */
package io.oblevik.runtime.validation;

import io.oblevik.runtime.exception.OblevikMappingException;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.IntStream;

import org.apache.commons.lang3.StringUtils;

public abstract class TableNameValidator {

    private TableNameValidator() {
        throw new UnsupportedOperationException("util class");
    }

    /**
     * Matching is against the whole lower-cased name, so "Select" is rejected but "selects"
     * passes. The keyword check runs before the character check, so "order by" gets the keyword
     * message.
     */
    private static final Set<String> ANSI_SQL_KEYWORDS = new HashSet<>(Arrays.asList(
            "as", "case", "create", "delete", "from", "having", "insert",
            "join", "merge", "null", "order by", "prepare", "select",
            "truncate", "union", "update", "where", "with"
    ));
    private static final int ANSI_SQL_MAX_TABLENAME_LEN = 128;
    private static final Set<Character> VALID_TABLENAME_CHARS = createLegalCharacters();

    /**
     * Validate Table Name
     * @param table
     * @throws OblevikMappingException if validation was unsuccessful
     */
    public static void validateTableName(String table) {
        if (StringUtils.isBlank(table)) {
            throw new OblevikMappingException("Table name is blank");
        }
        // Length is tested before keywords and characters, so a 129-character name fails here even
        // if it also holds forbidden characters.
        if (table.length() > ANSI_SQL_MAX_TABLENAME_LEN) {
            throw new OblevikMappingException(String.format("Table name too long [%s]. Max length: %d", table, ANSI_SQL_MAX_TABLENAME_LEN));
        }

        if (ANSI_SQL_KEYWORDS.contains(table.toLowerCase())) {
            throw new OblevikMappingException(String.format("Table name is a reserved keyword: [%s]", table));
        }

        if (containsIllegalChar(table)) {
            throw new OblevikMappingException("Table name contains forbidden character: ["+table+"]");
        }

    }

    /**
     * Adds '_' and code points 97-122, 65-90 and 48-57. IntStream.range excludes its end value,
     * hence 123, 91 and 58.
     */
    private static Set<Character> createLegalCharacters() {
        Set<Character> set = new TreeSet<>();
        set.add('_');
        IntStream.range(97, 123).forEach(c -> set.add((char) c)); // a-z
        IntStream.range(65, 91).forEach(c -> set.add((char) c)); // A-Z
        IntStream.range(48, 58).forEach(c -> set.add((char) c)); // 0-9
        return set;
    }

    private static boolean isIllegalChar(char c) {
        return !VALID_TABLENAME_CHARS.contains(c);
    }

    /**
     * Returns at the first character outside the legal set; "my-table" fails at '-', and letters
     * such as 'é' fail too.
     */
    private static boolean containsIllegalChar(String table) {
        for (int i=0; i< table.length(); i++) {
            char c = table.charAt(i);

            if (isIllegalChar(c)) {
                return true;
            }
        }

        return false;
    }

}
