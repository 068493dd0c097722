/*
 * Function of type "rhino" that holds an argument list and a body. The code-only constructor
 * leaves both null to be filled through withArgs and withBody.
 */
package io.oblevik.runtime.model;

import io.oblevik.runtime.function.log.FunctionLogLevel;
import io.oblevik.runtime.utils.hash.HashUtils;

import java.util.Date;

import lombok.Getter;

@Getter
public class RhinoFunction extends Function {

    private String args;
    private String body;

    public RhinoFunction(int id, int implId, String code, String args, String body, Date lastupdate, FunctionLogLevel logLevel) {
        super(id, implId, code, "rhino", lastupdate, logLevel);
        this.args = args;
        this.body = body;
    }

    public RhinoFunction(int id, int implId, String code, String args, String body) {
        super(id, implId, code, "rhino");
        this.args = args;
        this.body = body;
    }

    public RhinoFunction(String code) {
        super(0, 0, code, "rhino");
    }

    /**
     * Mutates this instance and returns it, so calls can be chained after the code-only
     * constructor.
     */
    public RhinoFunction withArgs(String args) {
        this.args = args;
        return this;
    }

    public RhinoFunction withBody(String body) {
        this.body = body;
        return this;
    }

    /**
     * Hashes code, type and body only, so args never affect the digest.
     */
    @Override
    public String getDigest() {
        return HashUtils.sha1(getCode(), getType(), body);
    }
}
