/*
 * Turns any object into a ParamValueProxy. Existing proxies are returned as is and ParamValues are
 * wrapped, while Rhino wrappers are unwrapped first. Rows and holders are built up into a
 * ParamValueImpl, null or blank strings map to one shared empty proxy, and anything else becomes a
 * single ObjectValueHolder.
 */
package pl.dormezo.hyperon.runtime.core.ext;

import org.apache.commons.lang3.StringUtils;
import org.tordetra.engine.core.output.MultiValue;
import org.tordetra.engine.core.output.ParamValue;
import org.tordetra.engine.core.output.ParamValueImpl;
import org.tordetra.engine.core.type.ValueHolder;

import pl.dormezo.hyperon.runtime.core.EmptyParamValue;
import pl.dormezo.hyperon.runtime.model.ObjectValueHolder;
import pl.dormezo.hyperon.runtime.rhino.value.RhinoMultiValue;
import pl.dormezo.hyperon.runtime.rhino.value.RhinoParamValue;

public class ParamValueProxyFactory {

    /**
     * One instance is handed out for every null or blank input, so each such call returns the same
     * object.
     */
    private static final ParamValueProxy EMPTY_PROXY = new ParamValueProxy(new EmptyParamValue());

    private ParamValueProxyFactory() {
        throw new UnsupportedOperationException();
    }

    public static ParamValueProxy get(Object value) {
        // Must stay ahead of the ParamValue check, because a proxy is itself a ParamValue and
        // would otherwise be wrapped a second time.
        if (value instanceof ParamValueProxy p) {
            return p;
        } else if (value instanceof ParamValue p) {
            return new ParamValueProxy(p);
        }

        else if (value instanceof RhinoParamValue r) {
            return toProxy(r);
        } else if (value instanceof MultiValue m) {
            return toProxy(m);
        } else if (value instanceof MultiValue[] m) {
            return toProxy(m);
        } else if (value instanceof RhinoMultiValue r) {
            return toProxy(r);
        } else if (value instanceof ValueHolder h) {
            return toProxy(h);
        }
        else if (isNullOrBlank(value)) {
            // Null, an empty string or a string of spaces lands here. A non-blank string such as
            // "abc" or a number such as 42 skips this branch and is wrapped as a one-holder row.
            return EMPTY_PROXY;
        }
        else return toProxy(new ObjectValueHolder(value));
    }

    private static ParamValueProxy toProxy(ParamValue pv) {
        return new ParamValueProxy(pv);
    }

    private static ParamValueProxy toProxy(RhinoParamValue rpv) {
        return toProxy(rpv.unwrap());
    }

    private static ParamValueProxy toProxy(MultiValue mv) {
        return toProxy(new ParamValueImpl(mv));
    }

    private static ParamValueProxy toProxy(MultiValue[] mv) {
        return toProxy(new ParamValueImpl(mv));
    }

    private static ParamValueProxy toProxy(RhinoMultiValue rmv) {
        return toProxy(rmv.raw());
    }

    private static ParamValueProxy toProxy(ValueHolder holder) {
        // A lone holder becomes a one-column row, then a ParamValueImpl, then a proxy.
        return toProxy(new MultiValue(holder));
    }

    private static boolean isNullOrBlank(Object value) {
        if (value instanceof String)
            return StringUtils.isBlank((String) value);
        return value == null;
    }
}
