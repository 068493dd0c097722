/*
 * String-keyed stat whose copy constructor serves as CommonProfiler's copy factory.
 */
package io.oblevik.runtime.profiler;

public class ProfilerStat extends AbstractProfilerStat<String> {

    public ProfilerStat(String key) {
        super(key);
    }

    public ProfilerStat(ProfilerStat source) {
        super(source);
    }

}
