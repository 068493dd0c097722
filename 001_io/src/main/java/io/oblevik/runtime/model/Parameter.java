/*
 * Holds one parameter's definition: an ordered list of levels whose first inputLevels entries are
 * inputs and the rest outputs, its entries, and flags for caching, external SQL sources, AI model
 * sources and slave or linked matrices. postprocess must run once the levels, inputLevels and
 * sortText are set. It parses sortText into sort and fills the name-to-index map that
 * getInputLevelIndex and getInputLevel read. getMatrixId picks which matrix id the parameter
 * resolves to. close releases the AI model session, if there is one.
 */
package io.oblevik.runtime.model;

import io.oblevik.runtime.alias.LevelMapper;
import io.oblevik.runtime.engine.core.parameter.Level;
import io.oblevik.runtime.engine.core.parameter.ParameterEntry;
import io.oblevik.runtime.exception.OblevikRuntimeException;
import io.oblevik.runtime.helper.SqlUtil;
import io.oblevik.runtime.provider.ai.AiModelSession;
import io.oblevik.runtime.provider.external.ExtMatrixFingerprint;
import io.oblevik.runtime.sorter.SortConfig;
import io.oblevik.runtime.sorter.SortConfigParser;
import io.oblevik.runtime.utils.HprDate;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

@Setter
@Slf4j
public class Parameter implements io.oblevik.runtime.engine.core.parameter.Parameter, Element {

    /**
     * Initial value of arraySeparator, so level values are split on commas unless a different
     * separator is set.
     */
    public static final char DEFAULT_ARRAY_SEPARATOR = ',';

    @Getter(onMethod_ = @Override)
    private int id;

    @Getter(onMethod_ = @Override)
    private String name;

    /**
     * Order matters: the first inputLevels elements are input levels and the rest are outputs.
     * getLevel casts each element to ParameterLevel, and addLevel only adds that type.
     */
    @Getter(onMethod_ = @Override)
    private final List<Level> levels = new ArrayList<>();

    /**
     * Dla wygody dokładna map level name -> level index
     */
    private final Map<String, Integer> inputLevelIndexMap = new HashMap<>();

    @Getter(onMethod_ = @Override)
    private final Collection<ParameterEntry> entries = new ArrayList<>();

    /**
     * Number of leading levels that are inputs. For example, 5 levels with inputLevels 3 give
     * getOutputLevels 2, and output index 0 is level index 3.
     */
    @Getter(onMethod_ = @Override)
    private int inputLevels;

    @Getter(onMethod_ = @Override)
    private boolean nullable;

    @Getter(onMethod_ = @Override)
    private boolean dictionary;

    /**
     * Czy parametr może być cachowany.
     */
    @Getter(onMethod_ = @Override)
    private boolean cacheable = true;

    /**
     * Do podzielenia wartości "A;B;C".
     */
    @Getter(onMethod_ = @Override)
    private char arraySeparator = DEFAULT_ARRAY_SEPARATOR;

    /**
     * Raw sort definition. It is parsed into sort only by postprocess, so setting it later has no
     * effect until postprocess runs again.
     */
    @Setter
    private String sortText;

    @Getter
    @Setter
    private SortConfig sort;

    @Getter
    private Date lastUpdate;

    @Getter(onMethod_ = @Override)
    private int regionVersionId;

    @Getter
    @Setter(onMethod_ = @Override)
    private AiModelSession<?> aiSourceSession;

    /**
     * Stored separately from the entries collection. toString reports this value, not
     * entries.size().
     */
    @Getter
    private int entriesCount;

    /**
     * Dla parametrów slave id macierzy.
     */
    @Getter
    private int mid;

    /**
     * Dla parametrów slave mapowanie indeksów pomiędzy slave a master.
     */
    @Getter
    private LevelMapper levelMapper;

    /**
     * Czy slave
     */
    @Getter
    private boolean slave;

    @Getter
    private String masterName;

    /**
     * Unikalne wiersze.
     */
    @Getter
    private boolean distinct;

    @Getter
    private boolean externalSource;

    @Getter(onMethod_ = @Override)
    private boolean aiModelSource;

    @Getter
    private byte[] aiModel;

    @Getter
    private String aiModelFileName;

    @Getter
    private LocalDateTime aiModelUploadDate;

    @Getter
    private String externalInMemQuery;

    @Getter
    private String externalNonMemQuery;

    @Getter
    private String externalFingerprintQuery;

    @Getter
    @Setter
    private ExtMatrixFingerprint extMatrixFingerprint;

    @Getter
    private String externalDataSource;

    @Getter
    private boolean autoRefresh;

    @Getter
    private String autoRefreshPeriod;

    @Getter
    private boolean eagerReload;

    @Getter
    private boolean hotswapReload;

    /**
     * When non-null, isLink is true and getMatrixId returns this id, unless the parameter is a
     * slave.
     */
    @Getter
    private Integer linkedParamId;

    @Getter
    private Date loadedAt;

    @Getter(onMethod_ = @Override)
    @Setter
    private String digest;

    @Getter(onMethod_ = @Override)
    @Setter
    private Parameter metadata;

    /**
     * Must be call after initialization.
     */
    public void postprocess() {

        // Maps each level name to its index relative to the first output level, so input levels
        // get negative numbers. For example, with levels X, Y, Z and inputLevels 2, the map is
        // X=-2, Y=-1, Z=0. A duplicate name keeps the later index.
        var code2outIx = new TreeMap<String, Integer>();

        for (var i = 0; i < levels.size(); i++) {
            var code = levels.get(i).getName();
            code2outIx.put(code, (i - inputLevels));
        }

        // Without text, any sort already assigned through the setter is left as is.
        if (sortText != null) {
            sort = new SortConfigParser(sortText, code2outIx).parseSafe();
        }

        // getLevel throws if inputLevels exceeds the level count. The map is never cleared, so
        // running postprocess again only adds or overwrites names.
        for (int i = 0; i < getInputLevels(); i++) {
            var parameterLevel = getLevel(i);
            inputLevelIndexMap.put(parameterLevel.getName(), i);
        }
    }

    /**
     * True as soon as any level, input or output, is marked external.
     */
    public boolean hasExternalStorage() {

        for (var i = 0; i < getLevelCount(); i++) {
            if (getLevel(i).isExternal()) {
                return true;
            }
        }

        return false;
    }

    public int getLevelCount() {
        return levels.size();
    }

    public int getOutputLevels() {
        return getLevelCount() - getInputLevels();
    }

    @Override
    public String toString() {

        var sb = new StringBuilder();
        sb.append("Parameter#").append(id);
        sb.append('[').append(name);
        sb.append(", last=").append(HprDate.formatTimestamp(lastUpdate));
        sb.append(", levels=").append(getInputLevels()).append('/').append(getOutputLevels());
        sb.append(nullable ? ", nullable" : ", notnull");

        if (dictionary) {
            sb.append(", dictionary");
        }

        if (!cacheable) {
            sb.append(", nocache");
        }

        if (distinct) {
            sb.append(", distinct");
        }

        if (eagerReload) {
            sb.append(", eager");
        }

        if (hotswapReload) {
            sb.append(", hotswap");
        }

        if (linkedParamId != null) {
            sb.append(", link=").append(linkedParamId);
        }

        if (sort != null) {
            sb.append(", ").append(sort);
        }

        if (aiModelSource) {
            sb.append(", ai");
        }

        if (externalSource) {
            sb.append(", ext:");
            sb.append(" [inmem] = ").append(SqlUtil.printInline(externalInMemQuery));
            sb.append(" [nonmem] = ").append(SqlUtil.printInline(externalNonMemQuery));
            sb.append(" [finger] = ").append(SqlUtil.printInline(externalFingerprintQuery));
        }

        if (autoRefresh) {
            sb.append(", refresh=").append(autoRefreshPeriod);
        }

        sb.append(", loaded=").append(HprDate.formatTimestamp(loadedAt));
        sb.append(", entries=").append(getEntriesCount());

        if (slave) {
            sb.append(", slave mid=").append(mid);
        }

        sb.append(']');

        return sb.toString();
    }

    /**
     * The field is final, so its contents are replaced in place and a collection obtained earlier
     * from getEntries sees the new entries.
     */
    public void setEntries(Set<ParameterEntry> entries) {
        this.entries.clear();
        this.entries.addAll(entries);
    }

    public void addEntry(ParameterEntry entry) {
        entries.add(entry);
    }

    public void addLevel(ParameterLevel parameterLevel) {
        levels.add(parameterLevel);
    }

    public ParameterLevel getLevel(int ix) {

        // The explicit check reports the offending index in a runtime exception instead of the
        // list's own index error.
        if (ix < 0 || ix >= getLevelCount()) {
            throw new OblevikRuntimeException("Illegal level index: " + ix);
        }

        return (ParameterLevel) levels.get(ix);
    }

    /**
     * Output indices start at 0 for the first level after the inputs.
     */
    public ParameterLevel getOutputLevel(int outIx) {
        return getLevel(inputLevels + outIx);
    }

    /**
     * The map is filled only by postprocess, so every code throws before that call. Output level
     * names are never in the map.
     */
    public int getInputLevelIndex(final String code) {

        var ix = inputLevelIndexMap.get(code);

        if (ix == null) {
            throw new OblevikRuntimeException("Unknown input level [" + code + "] in " + this);
        }

        return ix;
    }

    public ParameterLevel getInputLevel(final String code) {
        return getLevel(getInputLevelIndex(code));
    }

    /**
     * Returns 0 when the load time was never set.
     */
    public long getLoadedAtMillis() {
        return loadedAt != null ? loadedAt.getTime() : 0;
    }

    public void setLoadedAt(long loadedAt) {
        this.loadedAt = new Date(loadedAt);
    }

    public void setLoadedAt(Date loadedAt) {
        this.loadedAt = loadedAt;
    }

    public void setLoadedNow() {
        setLoadedAt(new Date());
    }

    public boolean isLink() {
        return linkedParamId != null;
    }

    /**
     * Precedence is slave matrix id first, then linked parameter id, then the parameter's own id.
     */
    public int getMatrixId() {

        if (isSlave()) {
            return mid;
        }

        if (isLink()) {
            return linkedParamId;
        }

        return id;
    }

    @Override
    public void close() {
        // Only AI-sourced parameters hold a session. The field is cleared only after a successful
        // close, so calling close again does nothing. On failure the error is logged and the
        // session stays referenced.
        if (aiModelSource && aiSourceSession != null) {
            try {
                aiSourceSession.close();
                aiSourceSession = null;
            } catch (Exception e) {
                log.warn("Exception while closing AI model parameter {}", name, e);
            }
        }
    }
}
