/*
 * Builds MpParameterEntry level arrays from table rows and converts between the logical list of
 * levels and the fixed number of stored columns. Levels beyond the last storable column are packed
 * into the final cell, joined by HIGHER_LEVEL_SEPARATOR. toDatabaseColumns packs them, while
 * createEntry and normalize split that cell back out. Blank cells become null before an entry is
 * built. copyDefinition makes a new Parameter holding the source's settings and copied levels.
 */
package pl.dormezo.hyperon.runtime.helper;

import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;

import pl.dormezo.hyperon.runtime.alias.LevelMapper;
import pl.dormezo.hyperon.runtime.exception.InvalidInputLevelsSizeRuntimeException;
import pl.dormezo.hyperon.runtime.model.MpParameterEntry;
import pl.dormezo.hyperon.runtime.model.Parameter;
import pl.dormezo.hyperon.runtime.model.ParameterLevel;

/**
 * Helper contains logic for multi param manipulation
 *
 * <ul>
 * <li>entry creation</li>
 * <li>levels manipulation</li>
 * </ul>
 *
 */
public class MpHelper {

    /**
     * Separator for aggregated higher levels in single column
     */
    private static final String HIGHER_LEVEL_SEPARATOR = "#col#";

    /**
     * Default column count for toDatabaseColumns; the last of these columns holds every higher
     * level.
     */
    public static final int MAX_LEVELS = 8;

    public MpParameterEntry createEntry(Parameter p, String... columns) {
        return createEntry(p.getLevelCount(), columns);
    }

    /**
     * When levelCnt exceeds the number of columns, columns must have at least one element, because
     * its last cell is read. Example with levelCnt 10 and 8 columns whose last cell is
     * "a#col#b#col#c": columns 0-6 are copied, then levels 7, 8 and 9 become a, b and c. Split
     * parts past levelCnt are dropped, and levels with no part stay null.
     */
    public MpParameterEntry createEntry(int levelCnt, String... columns) {
        //normalize levels if needed
        String[] levels = columns;
        int colCnt = columns.length;

        // When levelCnt is not above colCnt, levels is the caller's own array, so the unify loop
        // below rewrites that array in place.
        if (levelCnt > colCnt) {
            levels = new String[levelCnt];
            System.arraycopy(columns, 0, levels, 0, colCnt - 1);
            String varCell = columns[colCnt - 1];
            if (varCell != null) {
                // Limit -1 keeps trailing empty parts, so "a#col#" gives two parts, and unify
                // later turns the empty one into null.
                String[] varLevel = varCell.split(HIGHER_LEVEL_SEPARATOR, -1);
                for(int i = colCnt - 1, j = 0; (i < levelCnt) && (j < varLevel.length); i++, j++) {
                    levels[i] = varLevel[j];
                }
            }
        }

        for (int i = 0; i < levels.length; i++) {
            levels[i] = unify(levels[i]);
        }

        return new MpParameterEntry(levels);
    }

    /**
     * Splits the row using the master's level count, then lets the mapper rearrange the entry's
     * levels.
     */
    public MpParameterEntry createEntry(LevelMapper mapper, String... columns) {
        int sourceLevelCnt = mapper.getMasterLevelCnt();
        MpParameterEntry entry = createEntry(sourceLevelCnt, columns);
        entry.applyLevelMapper(mapper);
        return entry;
    }

    public MpParameterEntry createEntry(String... cells) {
        return new MpParameterEntry(normalize(cells));
    }

    /**
     * Unlike createEntry(int, ...), the length comes from the number of packed parts, not from a
     * level count. For example ["x", "a#col#b"] becomes ["x", "a", "b"], while a row whose last
     * cell has no separator is returned as the same array. The cells array must be non-empty.
     */
    public String[] normalize(String... cells) {
        int cnt = cells.length;
        String lastCell = cells[cnt - 1];
        if (lastCell != null && lastCell.contains(HIGHER_LEVEL_SEPARATOR)) {
            String[] varLevel = lastCell.split(HIGHER_LEVEL_SEPARATOR, -1);
            String[] all = new String[cnt - 1 + varLevel.length];

            System.arraycopy(cells, 0, all, 0, cnt - 1);
            System.arraycopy(varLevel, 0, all, cnt - 1, varLevel.length);
            return all;
        }
        return cells;
    }

    /**
     * With fewer than max levels, the input array itself is returned. Otherwise the first max-1
     * levels are copied, and every level from index max-1 on must hold exactly one value or
     * InvalidInputLevelsSizeRuntimeException is thrown. With max 8 and ten levels holding a, b and
     * c at indices 7-9, the last column becomes "a#col#b#col#c#col#%". With exactly eight levels
     * it is the eighth value followed by "#col#%".
     */
    public String[][] toDatabaseColumns(String[][] logicalCells, int max) {
        if (logicalCells.length < max) {
            return logicalCells;
        }
        String[][] cols;

        cols = new String[max][];
        for (int i = 0; i < max - 1; i++) {
            cols[i] = new String[logicalCells[i].length];
            System.arraycopy(logicalCells[i], 0, cols[i], 0, logicalCells[i].length);
        }

        String[] extraLevels = new String[logicalCells.length - max + 1];
        for (int i = max - 1; i < logicalCells.length; i++) {
            if (logicalCells[i].length == 1) {
                extraLevels[i - (max - 1)] = logicalCells[i][0];
            } else {
                throw new InvalidInputLevelsSizeRuntimeException(i + "th level must contain only 1 value");
            }
        }
        // levels above the last column are joined into one value with a trailing wildcard
        String strings = StringUtils.join(Arrays.copyOfRange(extraLevels, 0, extraLevels.length), HIGHER_LEVEL_SEPARATOR) + HIGHER_LEVEL_SEPARATOR + "%";
        cols[max - 1] = new String[]{strings};

        return cols;

    }

    public String[][] toDatabaseColumns(String[][] logicalCells) {
        return toDatabaseColumns(logicalCells, MAX_LEVELS);
    }

    /**
     * Pads with trailing nulls up to length; a row already that long or longer comes back as the
     * same array, not trimmed.
     */
    public String[] ensureLength(String[] row, int length) {
        if (row.length < length) {
            String[] r = new String[length];
            System.arraycopy(row, 0, r, 0, row.length);
            return r;
        }
        return row;
    }


    /**
     * Levels are copied with ParameterLevel.copy, but entries are not carried over: only their
     * count is stored through setEntriesCount. postprocess runs last, after every field and level
     * has been set.
     */
    public Parameter copyDefinition(Parameter src) {
        Parameter p = new Parameter();

        p.setId(src.getId());
        p.setName(src.getName());
        p.setInputLevels(src.getInputLevels());
        p.setNullable(src.isNullable());
        p.setDictionary(src.isDictionary());
        p.setCacheable(src.isCacheable());
        p.setArraySeparator(src.getArraySeparator());
        p.setSort(src.getSort());

        p.setLastUpdate(src.getLastUpdate());

        for (int i = 0; i < src.getLevelCount(); i++) {
            ParameterLevel level = src.getLevel(i);
            p.addLevel(level.copy());
        }

        p.setEntriesCount(src.getEntries().size());
        p.setMid(src.getMid());
        p.setSlave(src.isSlave());
        p.setMasterName(src.getMasterName());
        p.setDistinct(src.isDistinct());
        p.setDigest(src.getDigest());

        p.setExternalSource(src.isExternalSource());
        p.setExternalInMemQuery(src.getExternalInMemQuery());
        p.setExternalNonMemQuery(src.getExternalNonMemQuery());
        p.setExternalDataSource(src.getExternalDataSource());

        p.setAutoRefresh(src.isAutoRefresh());
        p.setAutoRefreshPeriod(src.getAutoRefreshPeriod());
        p.setLoadedAt(src.getLoadedAt());

        p.postprocess();
        return p;
    }

    /**
     * Builds the placeholder list for a SQL IN clause; for example, n = 3 gives "?,?,?".
     */
    public String createInListPattern(int n) {
        return StringUtils.repeat("?", ",", n);
    }

    /**
     * Null, empty and whitespace-only values all become null; anything else is returned untouched.
     */
    public String unify(String value) {
        return StringUtils.isBlank(value) ? null : value;
    }
}
