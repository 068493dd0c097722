/*
 * Models a function entry as a subclass of the engine's core Function. It adds numeric ids, a
 * last-update timestamp, a region version and a log level to the name and type passed up to the
 * superclass. The shorter constructors each delegate down to the seven-argument one, filling
 * omitted values with 0, null or FunctionLogLevel.getDefault(). Every field except the
 * argument-to-type map is fixed at construction, and that map is attached later through its
 * setter.
 */
package pl.dormezo.hyperon.runtime.model;

import java.util.Date;
import java.util.Map;

import pl.dormezo.hyperon.runtime.function.log.FunctionLogLevel;

public class Function extends org.tordetra.engine.core.function.Function implements Element {

    private final int id;
    private final int implId;
    private final Date lastupdate;
    private final int regionVersionId;
    private final String code;
    private final FunctionLogLevel logLevel;
    /**
     * No constructor sets this, so it stays null until setArgumentToType is called, and the getter
     * hands back the stored reference itself.
     */
    private Map<String, String> argumentToType;

    public Function(int id, int implId, String name, String type, Date lastupdate, int regionVersionId, FunctionLogLevel logLevel) {
        super(name, type);
        this.id = id;
        this.implId = implId;
        this.lastupdate = lastupdate;
        this.regionVersionId = regionVersionId;
        // The code is the name in lowercase, so "CalcPremium" gives "calcpremium"; a null name
        // yields a null code instead of throwing.
        this.code = name != null ? name.toLowerCase() : null;
        this.logLevel = logLevel;
    }

    public Function(int id, int implId, String name, String type, Date lastupdate, int regionVersionId) {
        this(id, implId, name, type, lastupdate, regionVersionId, FunctionLogLevel.getDefault());
    }

    public Function(int id, int implId, String name, String type, Date lastupdate) {
        this(id, implId, name, type, lastupdate, 0);
    }

    public Function(int id, int implId, String name, String type) {
        // Passes null for lastupdate, which then shows as "null" inside the brackets of toString.
        this(id, implId, name, type, null, 0);
    }

    public Function(int id, int implId, String name, String type, Date lastupdate, FunctionLogLevel logLevel) {
        this(id, implId, name, type, lastupdate, 0, logLevel);
    }

    public Function(int id, String name, String type, Date lastupdate) {
        this(id, 0, name, type, lastupdate);
    }

    public String getArgs() {
        return null;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + '#' + id + '/' + implId + '[' + getName() + ' ' + lastupdate + ']';
    }

    public int getId() {
        return id;
    }

    public int getImplId() {
        return implId;
    }

    public Date getLastupdate() {
        return lastupdate;
    }

    @Override
    public int getRegionVersionId() {
        return regionVersionId;
    }

    public String getCode() {
        return code;
    }

    public FunctionLogLevel getLogLevel() {
        return logLevel;
    }

    public Map<String, String> getArgumentToType() {
        return argumentToType;
    }

    public void setArgumentToType(Map<String, String> argumentToType) {
        this.argumentToType = argumentToType;
    }
}
