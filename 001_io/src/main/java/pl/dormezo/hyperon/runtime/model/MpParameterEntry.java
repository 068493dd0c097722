/*
 * A parameter entry that holds its level values by reference, can reorder them with a LevelMapper,
 * and can intern them to share string instances.
 */
package pl.dormezo.hyperon.runtime.model;

import java.util.Arrays;

import org.tordetra.engine.core.parameter.ParameterEntry;

import pl.dormezo.hyperon.runtime.alias.LevelMapper;

/**
 * Mapped parameter entry.
 */
public class MpParameterEntry implements ParameterEntry {
	
	private long id;
	
	private String[] levels;

	public MpParameterEntry(String[] levels) {
		this.levels = levels;
	}
	
	/**
	 * Output slot i takes levels[mapper.mapIndex(i)]. For example, with size 2 and the mapping
	 * 0→2, 1→0, the levels [a,b,c] become [c,a]. Levels that no slot maps to are dropped.
	 */
	public void applyLevelMapper(LevelMapper mapper) {
		String[] dst = new String[mapper.size()];
		for (int i = 0; i < dst.length; ++i) {
			dst[i] = levels[mapper.mapIndex(i)];
		}
		this.levels = dst;
	}

	/**
	 * Interns each non-null level in place, so equal values across many entries share one String.
	 */
	public void intern() {
		if (levels != null) {
			for (int i = 0; i < levels.length; ++i) {
				if (levels[i] != null) {
					levels[i] = levels[i].intern();
				}
			}
		}
	}
	
	@Override
	public String toString() {
		return "MpParameterEntry[#"+id+" "+Arrays.toString(levels)+"]";
	}

	@Override
	public String[] getLevels() {
		return levels;
	}
	
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}
}
