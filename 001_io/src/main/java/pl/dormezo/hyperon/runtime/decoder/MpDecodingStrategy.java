/*
 * Creates CascadeDecoders bound to a HyperonEngine and attaches them to a parameter's output
 * levels when that level's cell in an entry looks like a cascade reference or an external '@'
 * reference. The engine is set through the constructor or setEngine. Each decoder receives the
 * engine held at the moment it is created.
 */
package pl.dormezo.hyperon.runtime.decoder;

import io.oblevik.runtime.model.Type;

import org.tordetra.engine.core.decoder.ValueDecoder;

import pl.dormezo.hyperon.runtime.core.HyperonEngine;
import pl.dormezo.hyperon.runtime.model.MpParameterEntry;
import pl.dormezo.hyperon.runtime.model.Parameter;
import pl.dormezo.hyperon.runtime.model.ParameterLevel;

public class MpDecodingStrategy {

	private HyperonEngine engine;

	public MpDecodingStrategy(HyperonEngine engine) {
		this.engine = engine;
	}

	/** Create decoder for parameter's value expression. */
	public ValueDecoder createCascadeDecoder() {
		return new CascadeDecoder(engine);
	}

	/** Detect cascade parameters in parameter's output columns. */
	public void detectCascadingRefs(Parameter p, MpParameterEntry entry) {
		int inputCnt = p.getInputLevels();
		int levelCnt = p.getLevelCount();
		String[] cells = entry.getLevels();
		// Starts at the input-level count so that only output levels are examined; cells is
		// indexed by level position.
		for (int i = inputCnt; i < levelCnt; i++) {
			ParameterLevel out = p.getLevel(i);
			// A level that already has a decoder keeps it, and each qualifying level gets its own
			// new CascadeDecoder.
			if (out.getValueDecoder() == null && hasRef(cells[i], out)) {
				out.setValueDecoder(createCascadeDecoder());
			}
		}
	}

	private boolean hasRef(String cell, ParameterLevel out) {
		if (cell != null) {
			if (isValueBlob(cell, out)) {
				return true;
			}
			// A cheap pre-check runs first; only then is the cell trimmed and tested precisely as
			// a function, parameter or util-function reference.
			if (Type.isPossiblyCascadeExpression(cell)) {
				cell = cell.trim();
				return Type.isFunction(cell) || Type.isParameter(cell) || Type.isUtilFunction(cell);
			}
		}
		return false;
	}

	private boolean isValueBlob(String cell, ParameterLevel out) {
		// Applies only to external levels, and the '@' must be the very first character because
		// the cell is not trimmed before this check.
		return out.isExternal() && cell.indexOf('@') == 0;
	}

	public boolean hasEngineConfigured() {
		return engine != null;
	}

	public MpDecodingStrategy() {
	}

	public void setEngine(HyperonEngine engine) {
		this.engine = engine;
	}
}
