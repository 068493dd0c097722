/*
 * Holds one parameter definition: ordered levels, where the first inputLevels are inputs and the
 * rest are outputs, plus entries, flags and external-source settings. After the levels,
 * inputLevels and sortText are set, postprocess must run. It parses the sort config and builds the
 * input-level name index, and getInputLevelIndex and getInputLevel depend on that index. Levels
 * are stored as Level but read back as ParameterLevel. entriesCount is a separate stored number
 * and is not derived from entries.
 */
package pl.dormezo.hyperon.runtime.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.tordetra.engine.core.parameter.Level;
import org.tordetra.engine.core.parameter.ParameterEntry;

import pl.dormezo.hyperon.runtime.alias.LevelMapper;
import pl.dormezo.hyperon.runtime.exception.HyperonRuntimeException;
import pl.dormezo.hyperon.runtime.helper.SqlUtil;
import pl.dormezo.hyperon.runtime.sorter.SortConfig;
import pl.dormezo.hyperon.runtime.sorter.SortConfigParser;
import pl.dormezo.hyperon.runtime.utils.HprDate;

/**
 * Mapped database parameter.
 */
public class Parameter implements org.tordetra.engine.core.parameter.Parameter, Element {
	/**
	 * Default array separator.
	 */
	public static final char DEFAULT_ARRAY_SEPARATOR = ',';

	/**
	 * Parameter ID.
	 */
	private int id;
	
	/**
	 * Parameter name.
	 */
	private String name;
	
	/**
	 * Levels.
	 */
	private final List<Level> levels = new ArrayList<>();
	
	/**
	 * Input level index map.
	 */
	private final Map<String, Integer> inputLevelIndexMap = new HashMap<>();
	
	/**
	 * Parameter entries.
	 */
	private final Collection<ParameterEntry> entries = new ArrayList<>();
	
	/**
	 * Input levels.
	 */
	private int inputLevels;
	
	/**
	 * Nullable flag.
	 */
	private boolean nullable;
	
	/**
	 * Dictionary flag.
	 */
	private boolean dictionary;
	
	/**
	 * Cacheable flag.
	 */
	private boolean cacheable = true;
	
	/**
	 * Array separator.
	 */
	private char arraySeparator = DEFAULT_ARRAY_SEPARATOR;
	
	/**
	 * Sort text.
	 */
	private String sortText;
	
	/**
	 * Sort config.
	 */
	private SortConfig sort;
	
	/**
	 * Last update.
	 */
	private Date lastUpdate;
	
	/**
	 * Region version ID.
	 */
	private int regionVersionId;
	
	/**
	 * Number of entries.
	 */
	private int entriesCount;
	
	/**
	 * Set through setMid and printed by toString only for slave parameters.
	 */
	private int mid;
	
	/**
	 * Level mapper.
	 */
	private LevelMapper levelMapper;
	
	/**
	 * Is slave flag.
	 */
	private boolean slave;
	
	/**
	 * Master parameter's name.
	 */
	private String masterName;
	
	/**
	 * Distinct flag.
	 */
	private boolean distinct;
	
	/**
	 * External source flag.
	 */
	private boolean externalSource;
	
	/**
	 * Query for to prepare the in-memory form parameter.
	 */
	private String externalInMemQuery;
	
	/**
	 * Query for to prepare the non in-memory form parameter.
	 */
	private String externalNonMemQuery;

	/**
	 * Parameter data source name.
	 */
	private String externalDataSource;
	
	/**
	 * Auto refresh flag.
	 */
	private boolean autoRefresh;
	
	/**
	 * Auto refresh period.
	 */
	private String autoRefreshPeriod;
	
	/**
	 * Loaded at date and time.
	 */
	private Date loadedAt;

	/**
	 * Stored and returned as given; nothing here computes it.
	 */
	private String digest;

	/**
	 * Another Parameter instance, returned as given by getMetadata.
	 */
	private Parameter metadata;
	
	/**
	 * Post process.
	 */
	public void postprocess() {
		//map level code to output index
		Map<String, Integer> code2outIx = new TreeMap<>();
		// Maps each level name to its output index i - inputLevels, so input levels get negative
		// indexes. For example, with 3 levels and 2 inputs, the indexes are -2, -1 and 0. If two
		// levels share a name, the later index wins.
		for (int i = 0; i < this.levels.size(); ++i) {
			String code = this.levels.get(i).getName();

			code2outIx.put(code, i - this.inputLevels);
		}
		
		// The sort config is parsed only when sort text exists; otherwise sort keeps any value
		// passed to setSort.
		if (this.sortText != null) {
			SortConfigParser pc = new SortConfigParser(this.sortText, code2outIx);
			this.sort = pc.parseSafe();
		}
		
		//build input level name-to-index map
		for (int i = 0; i < getInputLevels(); ++i) {
			// getLevel throws if inputLevels is larger than the number of levels added.
			ParameterLevel parameterLevel = getLevel(i);

			// The map is never cleared, so calling postprocess again with the same levels puts
			// back the same values.
			this.inputLevelIndexMap.put(parameterLevel.getName(), i);
		}
	}
	
	/**
	 * Check if parameter has external storage in its levels.
	 *
	 * @return flag value
	 */
	public boolean hasExternalStorage() {
		// Returns at the first external level; a parameter with no levels returns false.
		for (int i = 0; i < getLevelCount(); ++i) {
			if (getLevel(i).isExternal()) {
				return true;
			}
		}
		
		return false;
	}
	
	public int getLevelCount() {
		return this.levels.size();
	}
	
	/**
	 * For example, 5 levels with 2 inputs gives 3 output levels.
	 */
	public int getOutputLevels() {
		return getLevelCount() - getInputLevels();
	}
	
	@Override
	public String toString() {
        StringBuilder sb = new StringBuilder();
		
		sb.append("Parameter#").append(this.id);
		sb.append('[').append(this.name);
		sb.append(", last=").append(HprDate.formatTimestamp(this.lastUpdate));
		sb.append(", levels=").append(getInputLevels()).append('/').append(getOutputLevels());
		sb.append(this.nullable ? ", nullable" : ", notnull");
		
		if (this.dictionary) {
			sb.append(", dictionary");
		}
		if (!this.cacheable) {
			sb.append(", nocache");
		}
		if (this.distinct) {
			sb.append(", distinct");
		}
		if (this.sort != null) {
			sb.append(", ").append(this.sort);
		}
		if (this.externalSource) {
			sb.append(", ext:");
			sb.append(" [inmem] = ").append(SqlUtil.printInline(this.externalInMemQuery));
			sb.append(" [nonmem] = ").append(SqlUtil.printInline(this.externalNonMemQuery));
		}
		if (this.autoRefresh) {
			sb.append(", refresh=").append(this.autoRefreshPeriod);
		}
		sb.append(", loaded=").append(HprDate.formatTimestamp(this.loadedAt));
		// Reports the stored entriesCount, not the size of entries.
		sb.append(", entries=").append(getEntriesCount());
		if (this.slave) {
			sb.append(", slave mid=").append(this.mid);
		}
		sb.append(']');

		return sb.toString();
	}
	
	/**
	 * Refills the existing collection rather than replacing it, so any reference obtained from
	 * getEntries sees the new contents.
	 */
	public void setEntries(Set<ParameterEntry> entries) {
		this.entries.clear();
		this.entries.addAll(entries);
	}
	
	public void addEntry(ParameterEntry entry) {
		this.entries.add(entry);
	}
	
	public void addLevel(ParameterLevel parameterLevel) {
		this.levels.add(parameterLevel);
	}
	
	public ParameterLevel getLevel(int ix) {
		// An out-of-range index raises HyperonRuntimeException, which includes the index, instead
		// of the list's own exception.
		if (ix < 0 || ix >= getLevelCount()) {
			throw new HyperonRuntimeException("Illegal level index: " + ix);
		}

		// The cast holds for levels added through addLevel; getLevels exposes the live list, so a
		// Level of another type added there fails here.
		return (ParameterLevel) this.levels.get(ix);
	}
	
	public ParameterLevel getOutputLevel(int outIx) {
		// Output index 0 is the first level after the inputs; for example, with 2 inputs,
		// getOutputLevel(0) returns level 2.
		return getLevel(this.inputLevels + outIx);
	}
	
	public int getInputLevelIndex(String code) {
		// inputLevelIndexMap is filled only by postprocess, so every lookup before it runs throws.
		Integer ix = this.inputLevelIndexMap.get(code);
		if (ix == null) {
			throw new HyperonRuntimeException("Unknown input level [" + code + "] in " + this);
		}
		return ix;
	}
	
	public ParameterLevel getInputLevel(String code) {
		return getLevel(getInputLevelIndex(code));
	}
	
	public long getLoadedAtMillis() {
		// 0 when loadedAt was never set.
		return this.loadedAt != null ? this.loadedAt.getTime() : 0L;
	}
	
	public void setLoadedNow() {
		setLoadedAt(new Date());
	}

	@Override
	public String getDigest() {
		return this.digest;
	}

	@Override
	public int getId() {
		return this.id;
	}
	
	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public List<Level> getLevels() {
		// The live internal list, not a copy.
		return this.levels;
	}

	@Override
	public Collection<ParameterEntry> getEntries() {
		// The live internal collection, not a copy.
		return this.entries;
	}

	@Override
	public int getInputLevels() {
		return this.inputLevels;
	}

	@Override
	public boolean isNullable() {
		return this.nullable;
	}

	@Override
	public boolean isDictionary() {
		return this.dictionary;
	}

	@Override
	public boolean isCacheable() {
		return this.cacheable;
	}

	@Override
	public char getArraySeparator() {
		return this.arraySeparator;
	}
	
	public SortConfig getSort() {
		return this.sort;
	}
	
	public Date getLastUpdate() {
		return this.lastUpdate;
	}

	@Override
	public int getRegionVersionId() {
		return this.regionVersionId;
	}
	
	public int getEntriesCount() {
		return this.entriesCount;
	}
	
	public int getMid() {
		return this.mid;
	}
	
	public LevelMapper getLevelMapper() {
		return this.levelMapper;
	}
	
	public boolean isSlave() {
		return this.slave;
	}
	
	public String getMasterName() {
		return this.masterName;
	}
	
	public boolean isDistinct() {
		return this.distinct;
	}
	
	public boolean isExternalSource() {
		return this.externalSource;
	}
	
	public String getExternalInMemQuery() {
		return this.externalInMemQuery;
	}
	
	public String getExternalNonMemQuery() {
		return this.externalNonMemQuery;
	}

	public String getExternalDataSource() {
		return externalDataSource;
	}

	public boolean isAutoRefresh() {
		return this.autoRefresh;
	}
	
	public String getAutoRefreshPeriod() {
		return this.autoRefreshPeriod;
	}
	
	public Date getLoadedAt() {
		return this.loadedAt;
	}

	@Override
	public Parameter getMetadata() {
		return this.metadata;
	}

	public void setId(int id) {
		this.id = id;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * A later change does not rebuild inputLevelIndexMap or the sort config until postprocess runs
	 * again.
	 */
	public void setInputLevels(int inputLevels) {
		this.inputLevels = inputLevels;
	}
	
	public void setNullable(boolean nullable) {
		this.nullable = nullable;
	}
	
	public void setDictionary(boolean dictionary) {
		this.dictionary = dictionary;
	}
	
	public void setCacheable(boolean cacheable) {
		this.cacheable = cacheable;
	}
	
	public void setArraySeparator(char arraySeparator) {
		this.arraySeparator = arraySeparator;
	}
	
	/**
	 * Only stored here; it is parsed into sort on the next postprocess.
	 */
	public void setSortText(String sortText) {
		this.sortText = sortText;
	}
	
	public void setSort(SortConfig sort) {
		this.sort = sort;
	}
	
	public void setLastUpdate(Date lastUpdate) {
		this.lastUpdate = lastUpdate;
	}
	
	public void setRegionVersionId(int regionVersionId) {
		this.regionVersionId = regionVersionId;
	}
	
	public void setEntriesCount(int entriesCount) {
		this.entriesCount = entriesCount;
	}
	
	public void setMid(int mid) {
		this.mid = mid;
	}
	
	public void setLevelMapper(LevelMapper levelMapper) {
		this.levelMapper = levelMapper;
	}
	
	public void setSlave(boolean slave) {
		this.slave = slave;
	}
	
	public void setMasterName(String masterName) {
		this.masterName = masterName;
	}
	
	public void setDistinct(boolean distinct) {
		this.distinct = distinct;
	}
	
	public void setExternalSource(boolean externalSource) {
		this.externalSource = externalSource;
	}
	
	public void setExternalInMemQuery(String externalInMemQuery) {
		this.externalInMemQuery = externalInMemQuery;
	}
	
	public void setExternalNonMemQuery(String externalNonMemQuery) {
		this.externalNonMemQuery = externalNonMemQuery;
	}

	public void setExternalDataSource(String externalDataSource) {
		this.externalDataSource = externalDataSource;
	}

	public void setAutoRefresh(boolean autoRefresh) {
		this.autoRefresh = autoRefresh;
	}
	
	public void setAutoRefreshPeriod(String autoRefreshPeriod) {
		this.autoRefreshPeriod = autoRefreshPeriod;
	}
	
	public void setLoadedAt(Date loadedAt) {
		this.loadedAt = loadedAt;
	}

	public void setDigest(String digest) {
		this.digest = digest;
	}

	public void setMetadata(Parameter metadata) {
		this.metadata = metadata;
	}
}
