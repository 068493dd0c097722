/*
 * One parameter entry: an id and an array of level values that a LevelMapper can reorder and whose
 * leading values can be interned.
 */
package io.oblevik.runtime.model;

import io.oblevik.runtime.alias.LevelMapper;
import io.oblevik.runtime.engine.core.parameter.ParameterEntry;

import java.util.Arrays;

import lombok.Getter;
import lombok.Setter;

public class MpParameterEntry implements ParameterEntry
{
	@Getter @Setter private long id;
	@Getter private String[] levels;


	public MpParameterEntry(String[] levels)
	{
		this.levels = levels;
	}

	public void applyLevelMapper(LevelMapper mapper)
	{
		String[] dst = new String[mapper.size()];
		for (int i = 0; i < dst.length; i++)
		{
			// Position i takes the source level at mapIndex(i), so levels [a, b, c] with size 2, 0
			// mapped to 2 and 1 mapped to 0 give [c, a].
			dst[i] = levels[mapper.mapIndex(i)];
		}
		levels = dst;
	}


	public void intern(int inputLevelCnt)
	{
		if (levels != null)
		{
			for (int i = 0; i < inputLevelCnt; i++)
			{
				if (levels[i] != null)
				{
					levels[i] = levels[i].intern();
				}
			}
		}
	}


	@Override
	public String toString()
	{
		return "MpParameterEntry[#" + id + " " + Arrays.toString(levels) + "]";
	}


}
