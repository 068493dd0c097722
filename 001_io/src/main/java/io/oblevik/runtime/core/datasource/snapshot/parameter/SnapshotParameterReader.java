/*
 * Indexes the parameter definition files of a snapshot and reads each parameter's details, matrix
 * entries and AI model files from it. The first public call walks the snapshot's params path and
 * records each file with the "def" extension under a "code:version" key and a generated numeric
 * id; later calls reuse that index. Details come from parsing the definition file. Entries come
 * from a semicolon-separated matrix file beside the definition of the parameter itself, of its
 * master when it is a slave, or of the parameter its matrix reference names. When no version is
 * given, a schedule for the current date chooses one, falling back to the highest numeric version.
 */
package io.oblevik.runtime.core.datasource.snapshot.parameter;

import io.oblevik.runtime.alias.LevelMapper;
import io.oblevik.runtime.core.datasource.snapshot.IncorrectSnapshotException;
import io.oblevik.runtime.core.datasource.snapshot.SnapshotPath;
import io.oblevik.runtime.core.datasource.snapshot.helper.SnapshotDataSourceConstants;
import io.oblevik.runtime.core.datasource.snapshot.helper.SnapshotDirHelper;
import io.oblevik.runtime.core.datasource.snapshot.reader.SnapshotReader;
import io.oblevik.runtime.engine.core.parameter.Level;
import io.oblevik.runtime.engine.core.parameter.MatchMode;
import io.oblevik.runtime.engine.core.parameter.ParameterEntry;
import io.oblevik.runtime.helper.MpHelper;
import io.oblevik.runtime.model.MpParameterEntry;
import io.oblevik.runtime.model.Parameter;
import io.oblevik.runtime.model.region.ScheduleContainer;

import jakarta.annotation.Nullable;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Lombok generates a constructor taking only the two uninitialized final fields, the snapshot
 * directory and the snapshot reader. The index maps and counters belong to one instance, so each
 * reader builds its index on first use and keeps it.
 */
@RequiredArgsConstructor
@Slf4j
public class SnapshotParameterReader {

    /**
     * Joins code and version into the index key, so code "rate" with version "2" is stored under
     * "rate:2".
     */
    private static final String VERSION_SEPARATOR = ":";
    private static final String MATRIX_VALUES_SEPARATOR = ";";

    /**
     * Matched exactly against the text after the last dot, so "x.aidef" files are not taken as
     * parameter definitions.
     */
    private static final String PARAMETER_DEF_EXTENSION = "def";
    /**
     * AI model definition and content files share the definition file's directory and base name,
     * differing only in these extensions.
     */
    private static final String AI_MODEL_DEF_EXTENSION = "aidef";
    private static final String AI_MODEL_CONTENT_EXTENSION = "ai";
    private static final String PARAMETER_MATRIX_EXTENSION = "mat";

    /**
     * Prefix given to a level's property name when the level has no explicit creator, so property
     * "age" becomes "prop:age".
     */
    private static final String LEVEL_PROPERTY = "prop:";

    private final MpHelper mpHelper = new MpHelper();

    private final File snapDir;
    private final SnapshotReader snapshotReader;

    /**
     * Incremented before use, so the first indexed parameter gets id 2 and the next gets 3.
     */
    private final AtomicInteger paramIdGenerator = new AtomicInteger(1);
    /**
     * Incremented after use and shared by all getParameterDetails calls, so level ids are unique
     * within this reader and asking for the same parameter twice yields different level ids.
     */
    private final AtomicInteger levelIdGenerator = new AtomicInteger(1);

    /**
     * Filled together with parametersById, so each indexed parameter is reachable both by key and
     * by id.
     */
    private final Map<String, ParameterMeta> parametersMeta = new HashMap<>();
    private final Map<Integer, ParameterMeta> parametersById = new HashMap<>();

    /**
     * Set only after a scan completes; read and written inside the synchronized loader.
     */
    private boolean loaded = false;

    /**
     * Reads a master matrix keeping only the columns whose header label is one of the slave's
     * level names, then drops the first two rows like readMatrix. The header row is recognised as
     * a line containing the first level name as a substring.
     */
    private List<ParameterEntry> readSlaveMatrix(List<String> levels, Reader reader) {
        final List<ParameterEntry> entries = new ArrayList<>();
        final BufferedReader bufferedReader = new BufferedReader(reader);
        // column indexes of the slave levels, found in the header line
        final TreeSet<Integer> indexes = new TreeSet<>();
        try {
            for (String line; (line = bufferedReader.readLine()) != null; ) {
                // The column set is shared across lines, so lines read before the header produce
                // empty entries and later lines reuse the columns the header gave.
                final String[] values = getValuesBySlaveLevels(levels,line,indexes);
                mpHelper.unify(values);
                entries.add(new MpParameterEntry(values));
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        cleanMatrix(entries);
        return entries;
    }

    /**
     * Columns are kept in ascending position whatever the order of levels: with levels [d, b] and
     * header "a;b;c;d" the set becomes {1, 3}, and the row "1;2;3;4" then yields ["2", "4"].
     */
    private String[] getValuesBySlaveLevels(List<String> levels, String line, TreeSet<Integer> indexes) {
        // The -1 limit keeps trailing empty fields, so blank cells at the end of a row still count
        // as columns.
        final String[] values = line.split(MATRIX_VALUES_SEPARATOR,-1);
        if(!levels.isEmpty() && line.contains(levels.get(0))){
            for (int i = 0; i < values.length; i++) {
                if(levels.contains(values[i])){
                    indexes.add(i);
                }
            }
        }
        final String[] newValues = new String[indexes.size()];
        int j=0;
        for (Integer idx:indexes){
            newValues[j++] = values[idx];
        }
        return newValues;
    }

    private static void cleanMatrix(List<ParameterEntry> entries) {
        // The first two rows are treated as a comment line and a labels line and are dropped, so a
        // matrix of only those two rows has no entries. A matrix with fewer rows is returned
        // unchanged.
        if (entries.size() >= 2) {
            String[] commentRow = entries.get(0).getLevels();
            String[] labelsRow = entries.get(1).getLevels();
            log.debug("Matrix csv - removing expected comment line: {}", Arrays.toString(commentRow));
            log.debug("Matrix csv - removing expected labels line: {}", Arrays.toString(labelsRow));
            entries.subList(0, 2).clear();
        }
    }

    /**
     * Method scans all sub directories of snapshot to find parameters definition file.
     * Each parameter definition is stored in file of {@code PARAMETER_DEF_EXTENSION} extension.
     *
     * @param code    - code of parameter which details should be get from snapshot
     * @param version - parameter definition version to find (assure it exists in snapshot)
     * @return {@link ParameterDetails} of specified snapshot's parameter
     */
    public ParameterDetails getParameterDetails(String code, String version, final Map<String,ScheduleContainer> allSchedules) {
        // The definition file is parsed again on every call; nothing read from it is cached.
        loadParametersMeta();
        // One counter numbers input levels first and then output levels, so with two inputs and
        // one output the inputs get order 1 and 2 and the output gets 3.
        final AtomicInteger orderNrGenerator = new AtomicInteger(1);
        // A null version is chosen through the schedules; a non-null version missing from the
        // index throws ParameterNotFoundInSnapshotException.
        final ParameterMeta parameterMeta = findParameterMeta(code, version,allSchedules);
        final ParameterModel model = ParameterFileExtractor.getParameterFromFile(parameterMeta.path());
        return ParameterDetails.builder()
                .id(parameterMeta.id())
                .code(model.getCode())
                .profile(parameterMeta.profile())
                .region(parameterMeta.region())
                .version(parameterMeta.version())
                .description(model.getDescription())
                .nullable(model.isNullable())
                .dictionary(model.isDictionary())
                .cacheable(model.isCacheable())
                .distinct(model.isDistinct())
                .sort(model.getSort())
                .masterName(model.getMasterName())
                .externalSource(model.getExternalSource())
                .matrixRef(model.getMatrixRef())
                .aiModelSource(model.isAiModelSource())
                .slave(model.isSlave())
                .label(model.getLabel())
                .categories(model.getCategories())
                .inputLevels(buildInputLevels(model.getInputLevel(), orderNrGenerator))
                .outputLevels(buildOutputLevels(model.getOutputLevel(), orderNrGenerator))
                .build();
    }

    /**
     * Method utilizes {@link #getParameterDetails(String, String, Map)} to find out parameter information
     * and then reads and parses the parameter's matrix.
     *
     * @param id - parameter id which entries should be read from snapshot
     * @return matrix with parameter entries of specified parameter
     */
    public List<ParameterEntry> getEntries(int id, final Map<String,ScheduleContainer> allSchedules) {
        // A null mapper makes each row an entry of its raw values.
        return getEntries(id, null, allSchedules);
    }

    public List<ParameterEntry> getEntries(int id, LevelMapper mapper, final Map<String,ScheduleContainer> allSchedules) {
        loadParametersMeta();
        // The path is relative to the snapshot and is opened through the snapshot reader; the try
        // block closes it after reading.
        final Path matrixPath = getMatrixPath(id,allSchedules);
        try (Reader reader = snapshotReader.getReader(snapDir,matrixPath)) {
            return readMatrix(reader, mapper);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * For slave parameters master matrix should be read.
     */
    public List<ParameterEntry> getEntries(Parameter parameter, final Map<String,ScheduleContainer> allSchedules) {
        // Non-slave parameters read their matrix whole through the id-based overload.
        if(!parameter.isSlave()){
            return getEntries(parameter.getId(),allSchedules);
        }
        loadParametersMeta();
        // For a slave, getMatrixPath returns the master's matrix file, from which only the columns
        // named by this parameter's levels are kept.
        final Path matrixPath = getMatrixPath(parameter.getId(),allSchedules);
        try (Reader reader = snapshotReader.getReader(snapDir,matrixPath)) {
            return readSlaveMatrix(parameter.getLevels().stream().map(Level::getName).toList(),reader);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public Map<String,ParameterMeta> getParametersMeta(){
        loadParametersMeta();
        // The returned map is this reader's own index, so changes made to it alter later lookups.
        return parametersMeta;
    }

    /**
     * Resolution order: a slave uses its master's matrix, found by master name and the slave's
     * version; otherwise a matrix reference points to another parameter's matrix; otherwise the
     * parameter's own file is used. The slave check wins even when a matrix reference is also set.
     */
    private Path getMatrixPath(int id, final Map<String,ScheduleContainer> allSchedules) {
        ParameterMeta parameterMeta = findParameterMeta(id);
        // Parses the definition file to learn the slave and matrix reference settings.
        ParameterDetails parameterDetails = getParameterDetails(parameterMeta.code(), parameterMeta.version(),allSchedules);
        if(parameterDetails.slave()){
            ParameterMeta masterMeta = findParameterMeta(parameterDetails.masterName(),parameterDetails.version(),allSchedules);
            return getMatrixPath(masterMeta);
        }
        if(parameterDetails.matrixRef()!=null) {
            ParameterMeta owner =  findMatrixOwner(parameterMeta, parameterDetails.matrixRef());
            return getMatrixPath(owner);
        }
        return getMatrixPath(parameterMeta);
    }

    /**
     * Scans all indexed parameters, so with several matches the one returned depends on HashMap
     * iteration order. The exception names the referencing parameter, not the target.
     */
    private ParameterMeta findMatrixOwner(ParameterMeta meta, MatrixRef ref) {
        return parametersMeta.values().stream()
                .filter(p -> matchesRef(p, ref))
                .findFirst()
                .orElseThrow(
                        () -> new ParameterNotFoundInSnapshotException(meta.code(), meta.version(), snapDir.getPath()));
    }

    /**
     * All four fields must match; Objects.equals treats two nulls as equal, so a reference with a
     * null region matches only parameters whose region is also null.
     */
    private boolean matchesRef(ParameterMeta p,  MatrixRef ref) {
        return Objects.equals(p.code(), ref.getCode())
                && Objects.equals(p.region(), ref.getRegion())
                && Objects.equals(p.version(), ref.getVersion())
                && Objects.equals(p.profile(), ref.getProfile());
    }

    /**
     * Swaps the definition file's extension for "mat" in the same directory, so "dir/X.def"
     * becomes "dir/X.mat"; the result stays relative to the snapshot.
     */
    private Path getMatrixPath(final ParameterMeta parameterMeta) {
        return Path.of(parameterMeta.relativeSnapshotPath().getParent().toString(), FilenameUtils.getBaseName(parameterMeta.relativeSnapshotPath().toString()) + "." + PARAMETER_MATRIX_EXTENSION);
    }

    /**
     * Output levels continue the order numbering after the inputs and take ids from the
     * reader-wide counter.
     */
    private List<ParameterDetailsOutputLevel> buildOutputLevels(List<ParameterOutputLevelModel> outputLevel, AtomicInteger orderNoGenerator) {
        return outputLevel.stream()
                .map(level -> ParameterDetailsOutputLevel.builder()
                        .id(levelIdGenerator.getAndIncrement())
                        .orderNo(orderNoGenerator.getAndIncrement())
                        .name(level.getCode())
                        .type(level.getType())
                        .array(level.isArray())
                        .external(level.isExternal())
                        .build()).toList();
    }

    private List<ParameterDetailsInputLevel> buildInputLevels(List<ParameterInputLevelModel> levels, AtomicInteger orderNoGenerator) {
        return levels.stream()
                .map(level -> ParameterDetailsInputLevel.builder()
                        .id(levelIdGenerator.getAndIncrement())
                        .orderNr(orderNoGenerator.getAndIncrement())
                        .name(level.getCode())
                        .type(level.getType())
                        .matcher(level.getMatcher())
                        .reverseMatcher(level.isReverseMatcher())
                        .matchMode(level.isUnion() ? MatchMode.UNION : MatchMode.STANDARD)
                        .levelCreator(createLevelCreator(level))
                        .build()).toList();
    }

    /**
     * An explicit creator wins over a property; a level with neither gets null.
     */
    private String createLevelCreator(ParameterInputLevelModel level) {
        if (level.getLevelCreator() != null) {
            return level.getLevelCreator();
        } else if (level.getProperty() != null) {
            return LEVEL_PROPERTY + level.getProperty();
        } else {
            return null;
        }
    }

    /**
     * @param reader   - contains parameter matrix in proprietary format.
     * @param mapper   - optional mapping of levels names to indexes.
     * @return list of all parameter's entries
     */
    private List<ParameterEntry> readMatrix(Reader reader, LevelMapper mapper) {
        List<ParameterEntry> entries = new ArrayList<>();
        // Closing the buffered reader here also closes the reader passed in.
        try (BufferedReader bufferedReader = new BufferedReader(reader)) {
            for (String line; (line = bufferedReader.readLine()) != null; ) {
                // Unlike the slave reader, split without a limit drops trailing empty fields, so
                // "a;b;;" gives two values.
                String[] values = line.split(MATRIX_VALUES_SEPARATOR);
                mpHelper.unify(values);
                entries.add(createParameterEntry(values, mapper));
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        // Rows are dropped only after all lines are built, so the first two lines of the file are
        // the ones removed.
        cleanMatrix(entries);
        return entries;
    }

    private MpParameterEntry createParameterEntry(String[] values, LevelMapper mapper) {
        // The mapper is applied only when present and not identical; otherwise values keep their
        // file order.
        if (mapper != null && mapper.isNotIdentical()) {
            return mpHelper.createEntry(mapper, values);
        } else {
            return new MpParameterEntry(values);
        }
    }

    /**
     * Synchronized with the flag so concurrent first calls scan once. An empty scan still sets the
     * flag, so the warning is logged once and the directory is not scanned again; an exception
     * during the scan leaves the flag unset.
     */
    private synchronized void loadParametersMeta() {
        if (!loaded) {
            // Files.walk descends into every subdirectory under the params path resolved by the
            // snapshot reader; the try block closes the stream.
            try (Stream<Path> pathStream = Files.walk(snapshotReader.getPath(snapDir.toPath(),SnapshotPath.PARAMS.getPath()))) {
                pathStream
                    .filter(file -> Files.isRegularFile(file))
                    .filter(this::hasDefExtension)
                    .forEach(add());
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            if (parametersMeta.isEmpty()) {
                log.warn("Cannot find functions in snapshot {}", snapDir.toPath());
            }
            loaded = true;
        }
    }

    /**
     * Looks up the exact key first; with a null version the key is the bare code, so an
     * unversioned definition is found directly before schedules are consulted.
     */
    private ParameterMeta findParameterMeta(String code, String version, final Map<String,ScheduleContainer> allSchedules) {
        ParameterMeta parameterMeta = parametersMeta.get(parameterUid(code, version));
        if (parameterMeta == null && version == null) {
            return getParameterFromAppropriateVersion(code, allSchedules);
        } else if (parameterMeta == null) {
            throw new ParameterNotFoundInSnapshotException(code, version, snapDir.getPath());
        } else {
            return parameterMeta;
        }
    }

    /**
     * Picks among all versions of a code. The highest numeric version is used when there are no
     * schedules, the profile or region has no schedule, no entry applies at the current date, or
     * the scheduled version is not indexed.
     */
    private ParameterMeta getParameterFromAppropriateVersion(String code, final Map<String,ScheduleContainer> allSchedules) {
        final List<ParameterMeta> params = findParameterInAllVersions(code);
        if (params.isEmpty()) {
            throw new ParameterNotFoundInSnapshotException(code, null, snapDir.getPath());
        }
        if (allSchedules == null) {
            return getInHighestVersion(params);
        }
        // Profile and region are read from the first candidate only, whose position follows
        // HashMap order.
        final ParameterMeta paramInVersion = params.get(0);
        final String profile = paramInVersion.profile();
        final ScheduleContainer scheduleContainer = allSchedules.get(profile);
        if (scheduleContainer == null) {
            return getInHighestVersion(params);
        }
        // The schedule is evaluated at the moment of this call, so the chosen version can change
        // over time.
        final Date currentDate = new Date();
        return scheduleContainer.getSchedule(paramInVersion.region())
                .map(value -> value.find(currentDate)
                        .map(entry -> params.stream()
                                .filter(parameterMeta -> parameterMeta.version().equals(entry.getVersion()))
                                .findAny().orElseGet(() -> getInHighestVersion(params)))
                        .orElseGet(() -> getInHighestVersion(params))
                ).orElseGet(() -> getInHighestVersion(params));
    }

    /**
     * Compares versions as integers, so among "1", "3" and "10" it returns "10"; a version that is
     * not an integer makes parseInt throw NumberFormatException. The unguarded get relies on
     * callers passing a non-empty list.
     */
    private ParameterMeta getInHighestVersion(final List<ParameterMeta> params) {
        return params.stream().max(Comparator.comparingInt(p -> Integer.parseInt(p.version()))).get();
    }

    /**
     * Matches by the key prefix "code:", so "rate" finds "rate:1" and "rate:2" but not "rated:1"
     * or an unversioned "rate".
     */
    private List<ParameterMeta> findParameterInAllVersions(String code) {
        return parametersMeta.entrySet().stream()
                .filter(t -> t.getKey().startsWith(code + VERSION_SEPARATOR))
                .map(Map.Entry::getValue)
                .toList();
    }

    /**
     * Ids exist only after the index is loaded; an unknown id is an IllegalStateException rather
     * than the not-found exception.
     */
    private ParameterMeta findParameterMeta(int id) {
        final ParameterMeta parameterMeta = parametersById.get(id);
        if (parameterMeta != null) {
            return parameterMeta;
        } else {
            throw new IllegalStateException("Cannot find parameter with id " + id);
        }
    }

    private boolean hasDefExtension(final Path path) {
        return FilenameUtils.getExtension(path.toString()).equals(PARAMETER_DEF_EXTENSION);
    }


    /**
     * Builds metadata for one definition file; profile, region, version and code come from
     * SnapshotDirHelper applied to the path's segments, and the version is computed first because
     * the code lookup takes it.
     */
    private Consumer<? super Path> add() {
        return new Consumer<>() {
            @Override
            public void accept(Path path) {
                final String[] segments = getSegments(path);
                final String version = SnapshotDirHelper.getVersion(path, segments);
                final String code = SnapshotDirHelper.getFullCode(path, segments, version);
                final ParameterMeta parameterMeta = ParameterMeta.builder()
                        .profile(SnapshotDirHelper.getProfile(path, segments))
                        .region(SnapshotDirHelper.getRegion(path, segments))
                        .version(version)
                        .code(code)
                        .path(path)
                        .relativeSnapshotPath(relativeSnapshotPath(path))
                        .id(paramIdGenerator.incrementAndGet())
                        .build();
                addParameterMeta(code, version, parameterMeta);
            }

            /**
             * Strips the snapshot directory prefix from the path, if present.
             */
            private Path relativeSnapshotPath(Path path) {
                // StringUtils.remove deletes every occurrence of the directory string, not only
                // the leading one, and keeps the separator after it, so with directory "/s" the
                // file "/s/params/a.def" becomes "/params/a.def".
                String snapString = snapDir.toPath().toString();
                final String pathString = path.toString();
                if(pathString.startsWith(snapString)){
                    return Path.of(StringUtils.remove(pathString, snapString));
                } else {
                    return path;
                }
            }

            private String[] getSegments(Path path) {
                final String[] segments = SnapshotDataSourceConstants.PATH_SEPARATOR_PATTERN.split(path.toString());
                // A path that splits into no segments cannot give profile, region and version, so
                // it is rejected.
                if (segments.length == 0) {
                    throw new IncorrectSnapshotException("Incorrect snapshot path " + path);
                }
                return segments;
            }

            private void addParameterMeta(String code, String version, ParameterMeta parameterMeta) {
                final String parameterUid = parameterUid(code, version);
                // Two files resolving to the same code and version abort indexing with
                // IncorrectSnapshotException.
                if (parametersMeta.containsKey(parameterUid)) {
                    throw new IncorrectSnapshotException("Snapshot contains two parameters with same name " + parameterUid);
                } else {
                    parametersMeta.put(parameterUid, parameterMeta);
                    parametersById.put(parameterMeta.id(), parameterMeta);
                }
            }
        };
    }

    /**
     * A null version gives the bare code, which is how unversioned parameters are keyed.
     */
    private String parameterUid(String code, @Nullable String version) {
        return version == null ? code : code + VERSION_SEPARATOR + version;
    }


    /**
     * Reads an AI model's definition and content files beside the parameter's definition file. It
     * looks the id up in the index without loading it, so a public method that loads the index
     * must have run first. The upload date becomes a local date-time in the system default zone.
     */
    AiModelSource getAiModel(int id) {
        final ParameterMeta parameterMeta = findParameterMeta(id);
        final Path definitionPath = getAiModelDefinitionPath(parameterMeta);
        final AiModelDefinitionModel definition = AiModelDefinitionFileExtractor.getAiModelDefinitionFromFile(definitionPath);
        final Path contentPath = getAiModelContentPath(parameterMeta);
        final byte[] content = readAiModelContent(contentPath);
        return new AiModelSource(
                definition.getFileName(),
                LocalDateTime.ofInstant(definition.getUploadDate().toInstant(), ZoneId.systemDefault()),
                content);
    }

    private Path getAiModelDefinitionPath(ParameterMeta parameterMeta) {
        return getAiModelPath(parameterMeta, AI_MODEL_DEF_EXTENSION);
    }

    private Path getAiModelContentPath(ParameterMeta parameterMeta) {
        return getAiModelPath(parameterMeta, AI_MODEL_CONTENT_EXTENSION);
    }

    private Path getAiModelPath(ParameterMeta parameterMeta, String extension) {
        // Same directory and base name as the definition file, so "dir/X.def" gives "dir/X.aidef"
        // or "dir/X.ai".
        final Path filePath = Path.of(parameterMeta.relativeSnapshotPath().getParent().toString(),
                FilenameUtils.getBaseName(parameterMeta.relativeSnapshotPath().toString()) + "." + extension);
        return relativeToSnapshotDirectory(filePath);
    }

    private Path relativeToSnapshotDirectory(Path path) {
        // The snapshot reader resolves the snapshot-relative path against the snapshot directory.
        return snapshotReader.getPath(snapDir.toPath(), path.toString());
    }

    private byte[] readAiModelContent(Path contentPath) {
        try {
            // The whole file is loaded into memory; an IOException is rethrown unchecked with the
            // path in its message.
            return Files.readAllBytes(contentPath);
        } catch (IOException ex) {
            throw new RuntimeException("Cannot read AI model definition from " +
                    contentPath, ex);
        }
    }

}
