/*
 * Attaches a CascadeDecoder to the output levels of a parameter whose cell text in an entry holds
 * a cascade reference or, for external outputs, a value blob. Levels from the input count up to
 * the level count are treated as outputs, and each is checked against the entry cell with the same
 * index. Levels that already have a decoder are left alone, and each qualifying level gets its own
 * new decoder bound to the configured engine.
 */
package io.oblevik.runtime.decoder;

import io.oblevik.runtime.core.OblevikEngine;
import io.oblevik.runtime.engine.core.decoder.ValueDecoder;
import io.oblevik.runtime.model.MpParameterEntry;
import io.oblevik.runtime.model.Parameter;
import io.oblevik.runtime.model.ParameterLevel;
import io.oblevik.runtime.model.Type;

import lombok.NoArgsConstructor;
import lombok.Setter;

@Setter
@NoArgsConstructor
public class MpDecodingStrategy {
    private OblevikEngine engine;

    public MpDecodingStrategy(OblevikEngine engine) {
        this.engine = engine;
    }

    public ValueDecoder createCascadeDecoder() {
        return new CascadeDecoder(engine);
    }

    /**
     * The entry's cells must cover every level index. For example, with 2 inputs and 4 levels only
     * cells[2] and cells[3] are examined.
     */
    public void detectCascadingRefs(Parameter p, MpParameterEntry entry) {
        int inputCnt = p.getInputLevels();
        int levelCnt = p.getLevelCount();
        String[] cells = entry.getLevels();
        for (int i = inputCnt; i < levelCnt; i++) {
            ParameterLevel out = p.getLevel(i);
            if (out.getValueDecoder() == null && hasRef(cells[i], out)) {
                out.setValueDecoder(createCascadeDecoder());
            }
        }
    }

    private boolean hasRef(String cell, ParameterLevel out) {
        if (cell != null) {
            // only external outputs can contain value blobs
            if (isValueBlob(cell, out)) {
                return true;
            }
            // Uses the same kind checks as CascadeDecoder.decode, so any cell marked here is also
            // recognised there.
            if (Type.isPossiblyCascadeExpression(cell)) {
                cell = cell.trim();
                return Type.isFunction(cell)
                        || Type.isParameter(cell)
                        || Type.isUtilFunction(cell)
						|| Type.isFlow(cell);
            }
        }
        return false;
    }

    private boolean isValueBlob(String cell, ParameterLevel out) {
        // The '@' must be the very first character; the cell is not trimmed for this check.
        return out.isExternal() && cell.indexOf('@') == 0;
    }

    /**
     * The no-argument constructor leaves engine null, so callers can check here before decoders
     * are created.
     */
    public boolean hasEngineConfigured() {
        return engine != null;
    }
}
