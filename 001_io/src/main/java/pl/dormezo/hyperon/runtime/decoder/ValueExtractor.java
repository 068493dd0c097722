package pl.dormezo.hyperon.runtime.decoder;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.tordetra.engine.core.output.MultiValue;
import org.tordetra.engine.core.output.ParamValue;

public class ValueExtractor {

	/** Extract holder from input object of unknown type based on columnCode. */
	public Object extract(Object obj, String code) {
		if (obj instanceof ParamValue) {
			return ((ParamValue) obj).getHolder(code);
		} else if (obj instanceof MultiValue) {
			return ((MultiValue) obj).getHolder(code);
		} else if (obj instanceof Map) {
			return ((Map) obj).get(code);
		}

		return obj;
	}

	/** Extract holder from input object of unknown type based on columnIndex. */
	@SuppressWarnings("unchecked")
	public Object extract(Object obj, int index) {
		if (obj instanceof ParamValue) {
			return ((ParamValue) obj).getHolder(index);
		} else if (obj instanceof MultiValue) {
			return ((MultiValue) obj).getHolder(index);
		} else if (obj instanceof List) {
			return ((List) obj).get(index);
		} else if (obj instanceof Iterable) {
			return extractFromIterable((Iterable) obj, index);
		} else if (obj instanceof Object[]) {
			return ((Object[]) obj)[index];
		}

		return obj;
	}

	/** Find n-th element in Iterable by walking its iterator. */
	@SuppressWarnings("unchecked")
	public Object extractFromIterable(Iterable iterable, int index) {
		Iterator<?> it = iterable.iterator();
		Object value = null;

		for (int i = 0; i <= index; i++) {
			value = it.next();
		}

		return value;
	}
}
