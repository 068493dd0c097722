/*
 * Keeps one load profiler and one invoke profiler for each of the PARAMETER and FUNCTION
 * constants, so parameter and function timings are recorded and reported separately. Measures are
 * keyed by plain strings and forwarded to CommonProfiler, and single statistics are found by
 * searching its statistics list.
 */
package io.oblevik.runtime.profiler.engine;

import io.oblevik.runtime.profiler.CommonProfiler;
import io.oblevik.runtime.profiler.ProfilerStat;

import java.util.List;

/**
 * Engine profiler.
 */
public enum EngineProfiler {

    PARAMETER, FUNCTION; // enum approach for singleton usage

    private final transient CommonProfiler invokeProfiler = new CommonProfiler();
    private final transient CommonProfiler loadProfiler = new CommonProfiler();


    public void addLoadMeasure(String paramName, long t1, long t2) {
        loadProfiler.addTime(paramName, t1, t2);
    }

    /**
     * Recorded into the invoke profiler, so getInvokeStats and getInvokeStat report these timings
     * under the given uid.
     */
    public void addGetMeasure(String uid, long t1, long t2) {
        invokeProfiler.addTime(uid, t1, t2);
    }


    public CommonProfiler getInvokeProfiler() {
        return invokeProfiler;
    }

    public CommonProfiler getLoadProfiler() {
        return loadProfiler;
    }


    public List<ProfilerStat> getLoadStats() {
        return loadProfiler.getStatistics();
    }

    public List<ProfilerStat> getInvokeStats() {
        return invokeProfiler.getStatistics();
    }

    public ProfilerStat getInvokeStat(String code) {
        return getStat(code, invokeProfiler);
    }

    public ProfilerStat getLoadStat(String code) {
        return getStat(code, loadProfiler);
    }

    /**
     * Matches on the string key with equals; a code never measured yields a new ProfilerStat for
     * that code that is not stored, so the result is never null.
     */
    private ProfilerStat getStat(String code, CommonProfiler profiler) {
        List<ProfilerStat> stats = profiler.getStatistics();
        for (ProfilerStat stat : stats) {
            if (stat.getKey().equals(code)) {
                return stat;
            }
        }
        return new ProfilerStat(code);
    }

}
