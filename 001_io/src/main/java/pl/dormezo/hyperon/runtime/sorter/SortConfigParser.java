/*
 * Turns a comma-separated sort specification into a SortConfig whose SortColumn entries point at
 * output columns by index. Both constructors build a lowercase code-to-index map. parse looks up
 * the first word of each comma piece in that map, and the remaining words set order, text mode,
 * case sensitivity or locale on that column. parseSafe wraps parse by logging a failure and
 * returning null. validate wraps parse by recording a failure in a SortConfigValidationResult.
 */
package pl.dormezo.hyperon.runtime.sorter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.hyperon.runtime.sorter.exception.HyperonSortConfigException;
import pl.dormezo.hyperon.runtime.sorter.exception.SortConfigErrorcode;

public class SortConfigParser {

    private final Logger log = LoggerFactory.getLogger(getClass());

    private final String text;
    /**
     * Keys are stored lowercased, and guessColumnNo lowercases before looking up, so matching
     * ignores case; codes differing only in case collapse into one key, the later entry winning.
     */
    private final Map<String, Integer> code2index;

    /**
     * Copies the given map with lowercased keys rather than keeping the caller's map.
     */
    public SortConfigParser(String text, Map<String, Integer> code2index) {
        this.code2index = new TreeMap<>();
        this.text = text;
        for (Map.Entry<String, Integer> e: code2index.entrySet()) {
            this.code2index.put(e.getKey().toLowerCase(), e.getValue());
        }
    }

    /**
     * Maps each code to its list position, so for ["Premium","Name"] a lookup of "premium" gives 0
     * and "name" gives 1; a repeated code keeps its last position.
     */
    public SortConfigParser(String text, List<String> outputCodes) {
        code2index = new TreeMap<>();
        this.text = text;
        for (int i = 0; i < outputCodes.size(); i++) {
            code2index.put(outputCodes.get(i).toLowerCase(), i);
        }
    }

    public SortConfig parse() {
        // Null, empty or whitespace-only text gives null rather than a config with no columns.
        if (StringUtils.isBlank(text)) {
            return null;
        }
        // StringUtils.split merges adjacent separators, so "a,,b" yields two tokens; only a
        // whitespace-only piece such as the middle of "a, ,b" reaches the blank check in
        // parseColumnToken.
        String[] tokens = StringUtils.split(text, ',');
        List<SortColumn> columns = new ArrayList<>(tokens.length);

        for (String token: tokens) {
            columns.add(parseColumnToken(token));
        }
        return new SortConfig(columns);
    }

    public SortConfig parseSafe() {
        try {
            // Any runtime failure, an unknown column included, is logged with the whole text and
            // becomes null, the same result a blank text gives.
            return parse();
        } catch (RuntimeException e) {
            log.error("failed to parse sort config: " + text, e);
            return null;
        }
    }

    /* package */SortColumn parseColumnToken(String coltext) {
        if (StringUtils.isBlank(coltext)) {
            // The syntax error carries the whole config text, while the unknown-column error below
            // carries only the column name.
            throw new HyperonSortConfigException("Bad sort syntax", text, SortConfigErrorcode.BAD_SYNTAX);
        }
        // Runs of spaces merge, so "name   desc" gives ["name","desc"]; since the trimmed piece is
        // not blank, tokens[0] always exists and is taken as the column name.
        String[] tokens = StringUtils.split(coltext.trim(), ' ');

        String name = tokens[0];
        Integer outNo = guessColumnNo(name);

        if (outNo == null) {
            log.error("bad sort config, unknown column name: {} in config: {}", name, this.text);
            throw new HyperonSortConfigException("Unknown level code", name, SortConfigErrorcode.UNKNOWN_COLUMN);
        }

        // The column keeps the name as written, not the lowercased lookup key.
        SortColumn sortColumn = new SortColumn(name, outNo);

        // Modifiers apply in order, so with "a asc desc" the last order word wins.
        for (int i = 1; i < tokens.length; i++) {
            String token = tokens[i];
            checkToken(token, sortColumn);
        }

        return sortColumn;
    }

    /**
     * Tries the lowercased token, then dots turned to spaces, then underscores turned to spaces;
     * "policy_holder" finds a code "policy holder", but "a.b_c" finds neither variant because each
     * replacement is tried alone.
     */
    private Integer guessColumnNo(String token) {
        String name = token.toLowerCase();
        Integer outNo = code2index.get(name);
        if (outNo == null) {
            outNo = code2index.get(name.replace('.', ' '));
        }
        if (outNo == null) {
            outNo = code2index.get(name.replace('_', ' '));
        }
        return outNo;
    }

    /**
     * Words are matched ignoring case, and any word that is not an order, "text" or "sensitive"
     * becomes a locale, so "pl" yields new Locale("pl").
     */
    private void checkToken(String token, SortColumn sortColumn) {
        if (token.equalsIgnoreCase("asc") || token.equalsIgnoreCase("ascending")) {
            sortColumn.setOrder(SortOrder.ASC);
        } else if (token.equalsIgnoreCase("desc") || token.equalsIgnoreCase("descending")) {
            sortColumn.setOrder(SortOrder.DESC);
        } else if (token.equalsIgnoreCase("text")) {
            sortColumn.setText(true);
        } else if (token.equalsIgnoreCase("sensitive")) {
            sortColumn.setIgnoreCase(false);
        } else {
            // in other case we treat it as locale
            sortColumn.setLocale(new Locale(token));
        }
    }

    /**
     * Parses only to detect failure and discards the config; blank text counts as success because
     * parse returns null without throwing.
     */
    public SortConfigValidationResult validate() {
        SortConfigValidationResult result = new SortConfigValidationResult();
        try {
            this.parse();
        } catch (RuntimeException e) {
            result.error(e);
        }
        return result;
    }
}
