/*
 * Maps each level of a slave parameter to the index of the master level with the same name. The
 * mapping is computed once in the constructor. size and mapIndex expose it, and isNotIdentical
 * lets callers skip remapping when positions already line up.
 */
package io.oblevik.runtime.alias;

import io.oblevik.runtime.model.Parameter;
import io.oblevik.runtime.model.ParameterLevel;

import lombok.Getter;

@Getter
public class LevelMapper {

public LevelMapper(Parameter master, Parameter slave) {

    this.slaveLevelCnt = slave.getLevelCount();
    this.masterLevelCnt = master.getLevelCount();
    this.mapping = new int[slaveLevelCnt];

    for (int i = 0; i < slaveLevelCnt; i++) {

        final ParameterLevel slaveLevel = slave.getLevel(i);

        for (int j = 0; j < masterLevelCnt; j++) {

            final ParameterLevel masterLevel = master.getLevel(j);
            if (masterLevel.getName().equals(slaveLevel.getName())) {
                // The first master level with an equal name wins. A slave level with no match
                // keeps the array default 0.
                mapping[i] = j;
                break;
            }
        }
    }

    this.identical = checkIdentical();
}

public final int size() {
    return mapping.length;
}

public final int mapIndex(int i) {
    return mapping[i];
}

public final boolean isNotIdentical() {
    return !identical;
}

private boolean checkIdentical() {
    // The mapper is identical only when the counts agree and every index maps to itself, for
    // example [0,1,2] for three levels.
    if (getMasterLevelCnt() != getSlaveLevelCnt()) return false;
    for (int i = 0; i < mapping.length; i++) {
        if (mapping[i] != i) return false;
    }
    return true;
}

private final int[] mapping;
private final int slaveLevelCnt;
private final int masterLevelCnt;
private final boolean identical;
}
