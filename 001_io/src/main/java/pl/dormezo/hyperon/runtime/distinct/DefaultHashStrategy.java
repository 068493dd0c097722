/*
 * Hashes parameter entries by the contents of their levels array, so entries with equal levels get
 * equal hashes; multi-values use their own hashCode.
 */
package pl.dormezo.hyperon.runtime.distinct;

import java.util.Arrays;

import org.tordetra.engine.core.output.MultiValue;
import org.tordetra.engine.core.parameter.ParameterEntry;

public class DefaultHashStrategy implements HashStrategy {

    @Override
    public int hash(ParameterEntry e) {
        return Arrays.hashCode(e.getLevels());
    }

    @Override
    public int hash(MultiValue mv) {
        return mv.hashCode();
    }

}
