/*
 * Function of type "python" that stores its argument list and body. Both constructors derive
 * virtualName right after the super call, so it is built from the name the superclass has already
 * set. getDigest hashes the code, type and body.
 */
package io.oblevik.runtime.model;

import io.oblevik.runtime.function.log.FunctionLogLevel;
import io.oblevik.runtime.utils.hash.HashUtils;

import java.util.Date;

import lombok.Getter;

@Getter
public class PythonFunction extends Function {

    private static final String TYPE = "python";

    private final String args;
    private final String body;
    public String virtualName;

    public PythonFunction(final int id,
                          final int implId,
                          final String code,
                          final String args,
                          final String body) {
        super(id, implId, code, TYPE);
        this.args = args;
        this.body = body;
        this.virtualName = createVirtualName();
    }

    public PythonFunction(final int id,
                          final int implId,
                          final String code,
                          final String args,
                          final String body,
                          final Date lastUpdate,
                          final FunctionLogLevel logLevel) {
        super(id, implId, code, TYPE, lastUpdate, logLevel);
        this.args = args;
        this.body = body;
        this.virtualName = createVirtualName();
    }

    /**
     * Builds "p_", id, implId, then the name with every non-letter, non-digit character replaced
     * by an underscore. For example, id 7, implId 2 and name "my-fn.v1" give "p_7_2_my_fn_v1".
     */
    private String createVirtualName() {
        final var sb = new StringBuilder(getName().length() + 20);
        sb.append("p_");
        sb.append(getId()).append('_');
        sb.append(getImplId()).append('_');
        getName().chars().forEach(c -> sb.append(escape((char) c)));
        return sb.toString();
    }

    private char escape(char c) {
        return Character.isLetter(c) || Character.isDigit(c) ? c : '_';
    }

    /**
     * args is not part of the hash, so changing only the arguments leaves the digest unchanged.
     */
    @Override
    public String getDigest() {
        return HashUtils.sha1(getCode(), getType(), body);
    }
}
