/*
 * Turns a comma-separated sort string such as price desc, name asc de into a SortConfig, resolving
 * each column name against a lowercase code-to-index map built in the constructor. parse throws
 * RuntimeSortConfigException on a blank column or an unknown name. parseSafe logs the error and
 * returns null instead, and validate runs parse only to report the outcome. A blank whole string
 * is not an error: parse returns null and validate reports success.
 */
package io.oblevik.runtime.sorter;

import io.oblevik.runtime.sorter.exception.RuntimeSortConfigException;
import io.oblevik.runtime.sorter.exception.SortConfigErrorcode;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SortConfigParser {

    private final Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Keys are lowercased so lookups ignore case; if two codes differ only in case, the one put
     * later replaces the earlier.
     */
    private final Map<String, Integer> code2index = new TreeMap<>();
    private final String text;

    /**
     * @param text ui sort config string
     * @param code2index column code -> code position
     */
    public SortConfigParser(String text, Map<String, Integer> code2index)
    {
        this.text = text;
        for (Map.Entry<String, Integer> e : code2index.entrySet()) {
            this.code2index.put(e.getKey().toLowerCase(), e.getValue());
        }
    }

    /**
     * @param text ui sort config string
     * @param outputCodes column codes
     */
    public SortConfigParser(String text, List<String> outputCodes)
    {
        this.text = text;
        for (int i = 0; i< outputCodes.size(); i++)
        {
            // The position in outputCodes becomes the column's output index; a repeated code keeps
            // its last position.
            code2index.put(outputCodes.get(i).toLowerCase(), i);
        }
    }

    public SortConfig parse()
    {
        if (StringUtils.isBlank(text))
        {
            return null;
        }
        // StringUtils.split merges adjacent commas, so a,,b gives two tokens, while a token of
        // only spaces, as in a, ,b, still reaches the blank check below.
        String[] tokens = StringUtils.split(text, ',');
        List<SortColumn> columns = new ArrayList<>(tokens.length);
        for (String token : tokens)
        {
            columns.add(parseColumnToken(token));
        }
        return new SortConfig(columns);
    }

    public SortConfig parseSafe()
    {
        try
        {
            return parse();
        } catch (RuntimeException e)
        {
            log.error("failed to parse sort config: " +  text, e);
            return null;
        }
    }

    SortColumn parseColumnToken(String coltext)
    {
        if (StringUtils.isBlank(coltext)) {
            throw new RuntimeSortConfigException("Bad sort syntax", text, SortConfigErrorcode.BAD_SYNTAX);
        }
        // Runs of spaces count as one separator; the first word is the column name and every later
        // word is an option.
        String[] tokens = StringUtils.split(coltext.trim(), ' ');
        String name = tokens[0];
        Integer outNo = guessColumnNo(name);
        if (outNo == null)
        {
            log.error("bad sort config, unknown column name: {} in config: {}", name, text);
            throw new RuntimeSortConfigException("Unknown level code", name, SortConfigErrorcode.UNKNOWN_COLUMN);
        }
        SortColumn sortColumn = new SortColumn(name, outNo);
        for (int i = 1; i< tokens.length; i++)
        {
            String token = tokens[i];
            checkToken(token, sortColumn);
        }
        return sortColumn;

    }

    private Integer guessColumnNo(String token)
    {
        // Tries the name as is, then with dots turned into spaces, then with underscores turned
        // into spaces, so unit_price and unit.price both find the code unit price.
        String name = token.toLowerCase();
        Integer outNo;
        outNo = code2index.get(name);
        if (outNo == null)
        {
            outNo = code2index.get(name.replace('.', ' '));
        }
        if (outNo == null)
        {
            outNo = code2index.get(name.replace('_', ' '));
        }
        return outNo;
    }

    private void checkToken(String token, SortColumn sortColumn)
    {
        // Options apply in sequence, so a later word overrides an earlier one; for example, asc
        // desc ends as DESC.
        if (token.equalsIgnoreCase("asc") || token.equalsIgnoreCase("ascending"))
        {
            sortColumn.setOrder(SortOrder.ASC);
        }
        else if (token.equalsIgnoreCase("desc") || token.equalsIgnoreCase("descending"))
        {
            sortColumn.setOrder(SortOrder.DESC);
        }
        else if (token.equalsIgnoreCase("text"))
        {
            sortColumn.setText(true);
        }
        else if (token.equalsIgnoreCase("sensitive"))
        {
            sortColumn.setIgnoreCase(false);
        }
        else
        {
            // Any other word is taken as a locale language without checking, so an unrecognised
            // option never fails the parse.
            sortColumn.setLocale(new Locale(token));
        }
    }

    public SortConfigValidationResult validate()
    {
        SortConfigValidationResult result = new SortConfigValidationResult();
        try
        {
            parse();

        } catch (RuntimeException e)
        {
            result.error(e);
        }
        return result;
    }
}
