/*
 * Serves parameter definitions, entries and AI models from a snapshot directory read through
 * SnapshotParameterReader, with schedules and region versions taken from VersionDao. A parameter
 * request builds a fresh Parameter from the reader's details, adds its input and output levels,
 * then builds and maps its master if it is a slave and loads its entries if it is cacheable and
 * not AI-model-sourced. findEntries loads entries and filters them in memory by per-level input
 * values. The tracking-related methods return fixed values: a constant date, empty lists, a null
 * header and a no-op interceptor setter. The decoding strategy must be set before parameters are
 * built, or output levels get no decoder.
 */
package io.oblevik.runtime.core.datasource.snapshot.parameter;

import io.oblevik.runtime.alias.LevelMapper;
import io.oblevik.runtime.core.datasource.VersionDao;
import io.oblevik.runtime.core.datasource.snapshot.helper.SnapshotDataSourceConstants;
import io.oblevik.runtime.core.versioninterceptor.VersionInterceptor;
import io.oblevik.runtime.dao.parameter.ParameterDao;
import io.oblevik.runtime.decoder.MpDecodingStrategy;
import io.oblevik.runtime.engine.core.decoder.ValueDecoder;
import io.oblevik.runtime.engine.core.parameter.ParameterEntry;
import io.oblevik.runtime.model.Parameter;
import io.oblevik.runtime.model.ParameterLevel;
import io.oblevik.runtime.model.RegionVersion;
import io.oblevik.runtime.sync.Trackable;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@RequiredArgsConstructor
public class SnapshotParameterDao implements ParameterDao {

    private final SnapshotParameterReader snapshotParamDirReader;
    private final VersionDao versionDao;
    /**
     * Optional: while unset, every output level built gets a null value decoder.
     */
    @Setter
    private MpDecodingStrategy decodingStrategy;

    @Override
    public Parameter getParameter(String code, String ver, int sid) {
        return buildParameter(getParamDetails(code, ver));
    }

    @Override
    public Parameter getParameter(String code, String ver, int sid, int mid) {
        // The mid argument is ignored as well.
        return getParameter(code, ver, sid);
    }

    @Override
    public void fetchAiModel(Parameter p) {
        // Looks the model up by p's id, so the id must already be set; file name, upload date and
        // content are copied onto p.
        AiModelSource aiModelSource = snapshotParamDirReader.getAiModel(p.getId());
        p.setAiModelFileName(aiModelSource.fileName());
        p.setAiModelUploadDate(aiModelSource.uploadDate());
        p.setAiModel(aiModelSource.content());
    }

    @Override
    public Collection<ParameterEntry> findEntries(int pid, String[][] inputLevels) {
        // Schedules are passed so the reader can choose entries; level filtering happens
        // afterwards in filterEntries.
        return filterEntries(inputLevels, snapshotParamDirReader.getEntries(pid, versionDao.getAllSchedules()));
    }

    @Override
    public Date getMaxLastUpdate() {
        return SnapshotDataSourceConstants.YEAR_AGO;
    }

    @Override
    public Date getMaxLastUpdate(boolean developerMode) {
        return SnapshotDataSourceConstants.YEAR_AGO;
    }

    @Override
    public List<Trackable> getAllLastUpdates(boolean developerMode) {
        return Collections.emptyList();
    }

    @Override
    public List<String> getNamesByRegionsInProfiles(Map<String, List<String>> profileToRegions) {
        return Collections.emptyList();
    }

    @Override
    public List<Parameter> getAllHeads() {
        // Region versions are read once and reused for every parameter's version lookup.
        Map<Integer, RegionVersion> allRegionVersions = versionDao.getAllRegionVersions();
        return snapshotParamDirReader.getParametersMeta().values().stream()
                .map(parameterMeta -> createParam(parameterMeta, allRegionVersions))
                .toList();
    }

    @Override
    public Parameter getHeader(int pid) {
        return null;
    }

    @Override
    public void setInterceptor(VersionInterceptor interceptor) {

    }

    private ParameterDetails getParamDetails(String code, String ver) {
        ParameterDetails parameterDetails = snapshotParamDirReader.getParameterDetails(code, ver, versionDao.getAllSchedules());
        // Any parameter with a non-null external source is rejected; masters built in prepareSlave
        // come straight from the reader and skip this check.
        if (parameterDetails.externalSource() != null) {
            throw new UnsupportedOperationException("Param " + code + " with external source not allowed to test from snapshot tests");
        }
        return parameterDetails;
    }

    private Parameter buildParameter(ParameterDetails parameterDetails) {
        Parameter parameter = new Parameter();
        parameter.setId(parameterDetails.id());
        parameter.setName(parameterDetails.code());
        parameter.setCacheable(parameterDetails.cacheable());
        parameter.setNullable(parameterDetails.nullable());
        parameter.setDictionary(parameterDetails.dictionary());
        parameter.setAiModelSource(parameterDetails.aiModelSource());
        parameter.setSortText(parameterDetails.sort());
        // Every built parameter reports the same fixed last-update date.
        parameter.setLastUpdate(SnapshotDataSourceConstants.YEAR_AGO);
        parameter.setSlave(parameterDetails.slave());
        parameter.setMasterName(parameterDetails.masterName());
        parameter.setDistinct(parameterDetails.distinct());
        parameter.setLoadedNow();

        parameterDetails.inputLevels().forEach(il -> {
            ParameterLevel pl = new ParameterLevel();
            pl.setId(il.id());
            pl.setOrderNo(il.orderNr());
            pl.setName(il.name());
            pl.setType(il.type());
            pl.setMatcher(il.matcher());
            pl.setReverseMatcher(il.reverseMatcher());
            pl.setMatchMode(il.matchMode());
            pl.setLevelCreator(il.levelCreator());

            parameter.addLevel(pl);
            // The input-level count rises by one for each input level added.
            parameter.setInputLevels(parameter.getInputLevels() + 1);
        });

        parameterDetails.outputLevels().forEach(ol -> {
            ParameterLevel level = new ParameterLevel();
            level.setId(ol.id());
            level.setOrderNo(ol.orderNo());
            level.setName(ol.name());
            level.setType(ol.type());
            level.setArray(ol.array());
            level.setExternal(ol.external());
            // Each output level gets its own decoder created from the strategy.
            level.setValueDecoder(createValueDecoder());
            parameter.addLevel(level);
        });

        // Runs only after all levels are added, and before slave mapping and entry loading.
        parameter.postprocess();

        if (parameter.isSlave()) {
            // The master is built with the slave's version through buildParameter, so a master
            // that is itself a slave or cacheable is prepared the same way, recursively.
            prepareSlave(parameter, parameterDetails.version());
        }

        // Must follow prepareSlave, because fetchEntries passes the level mapper that prepareSlave
        // sets on a slave.
        if (parameter.isCacheable() && !parameter.isAiModelSource()) {
            fetchEntries(parameter);
        }

        return parameter;
    }

    private void prepareSlave(Parameter slave, String version) {
        Parameter master = buildParameter(snapshotParamDirReader.getParameterDetails(slave.getMasterName(), version, versionDao.getAllSchedules()));
        LevelMapper levelMapper = new LevelMapper(master, slave);
        slave.setLevelMapper(levelMapper);
        slave.setMid(master.getId());
    }

    private void fetchEntries(Parameter parameter) {
        // For a slave this is the mapper relating master and slave levels; each entry returned is
        // added to the parameter.
        snapshotParamDirReader.getEntries(parameter.getId(), parameter.getLevelMapper(), versionDao.getAllSchedules())
                .forEach(parameter::addEntry);
    }

    private List<ParameterEntry> filterEntries(String[][] inputLevels, List<ParameterEntry> entries) {
        Stream<ParameterEntry> stream = entries.stream();
        // Row i of inputLevels constrains level index i; levels beyond the array length are not
        // filtered. Example: {{"A", null}, {null}} keeps entries whose level 0 is "A" and whose
        // level 1 is null.
        for (int i = 0; i < inputLevels.length; i++) {
            String[] nonNullLevelArgs = Stream.of(inputLevels[i]).filter(Objects::nonNull).toArray(String[]::new);
            // Copies i into an effectively final variable so the lambdas can capture it.
            int levelIdx = i;
            if (nonNullLevelArgs.length == 0) {
                // A row that is empty or all null matches only entries with no value at that
                // level.
                stream = stream.filter(entry -> entry.getLevels()[levelIdx] == null);
            } else {
                // A level given one or more non-null values matches an entry holding any of them,
                // as the SQL in of ParameterJdbcDao does.
                List<String> levelArgs = Arrays.asList(nonNullLevelArgs);
                stream = stream.filter(entry -> levelArgs.contains(entry.getLevels()[levelIdx]));
            }
        }
        // The chained filters run only here, when the list is collected.
        return stream.toList();
    }

    private Parameter createParam(ParameterMeta parameterMeta, Map<Integer, RegionVersion> allRegionVersions) {
        Parameter parameter = new Parameter();
        parameter.setName(parameterMeta.code());
        // Only name and region version id are filled; the id is 0 when no version matches.
        parameter.setRegionVersionId(getVersionId(parameterMeta, allRegionVersions));
        return parameter;
    }

    private int getVersionId(ParameterMeta parameterMeta, Map<Integer, RegionVersion> allRegionVersions) {
        // A parameter with no version gets 0 without a warning.
        if (parameterMeta.version() != null) {
            Optional<RegionVersion> version = allRegionVersions.values().stream()
                    .filter(rv ->
                            Objects.equals(rv.getRegion(), parameterMeta.region())
                                    && Objects.equals(rv.getNumber(), parameterMeta.version())
                                    && Objects.equals(rv.getProfileCode(), parameterMeta.profile())
                    )
                    .findAny();

            if (version.isPresent()) {
                return version.get().getId();
            }
            log.warn("Cannot find param ({}.{},{}) version in all snapshot versions", parameterMeta.profile(), parameterMeta.region(), parameterMeta.version());
        }
        // Reached for a null version or when no region version matched.
        return 0;
    }

    private ValueDecoder createValueDecoder() {
        // Returns null while no decoding strategy has been set.
        return decodingStrategy != null ? decodingStrategy.createCascadeDecoder() : null;
    }
}
