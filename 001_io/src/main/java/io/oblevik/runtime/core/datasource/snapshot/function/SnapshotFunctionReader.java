/*
 * Indexes the functions and flows stored in a snapshot directory and resolves one of them by code
 * and optional version into a FunctionDetails with its body and attributes. Each public entry
 * point first makes sure the functions and flows trees are walked, turning every regular file into
 * a FunctionMeta keyed by code plus version, with profile, region and version taken from the path
 * by SnapshotDirHelper. Lookups then read that map; when no version is given and no unversioned
 * entry exists, the version active in the profile's schedule for the current date is chosen,
 * falling back to the highest numeric version. The file behind the chosen entry is parsed on every
 * call by the flow or function extractor.
 */
package io.oblevik.runtime.core.datasource.snapshot.function;

import io.oblevik.runtime.core.datasource.snapshot.IncorrectSnapshotException;
import io.oblevik.runtime.core.datasource.snapshot.flow.FlowFileExtractor;
import io.oblevik.runtime.core.datasource.snapshot.reader.SnapshotReader;
import io.oblevik.runtime.flow.FlowPrefix;
import io.oblevik.runtime.function.FunctionType;
import io.oblevik.runtime.function.log.FunctionLogLevel;
import io.oblevik.runtime.model.region.ScheduleContainer;

import jakarta.annotation.Nullable;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.FilenameUtils;

import static io.oblevik.runtime.core.datasource.snapshot.SnapshotPath.FLOWS;
import static io.oblevik.runtime.core.datasource.snapshot.SnapshotPath.FUNCTIONS;
import static io.oblevik.runtime.core.datasource.snapshot.helper.SnapshotDataSourceConstants.PATH_SEPARATOR_PATTERN;
import static io.oblevik.runtime.core.datasource.snapshot.helper.SnapshotDirHelper.getFullCode;
import static io.oblevik.runtime.core.datasource.snapshot.helper.SnapshotDirHelper.getProfile;
import static io.oblevik.runtime.core.datasource.snapshot.helper.SnapshotDirHelper.getRegion;
import static io.oblevik.runtime.core.datasource.snapshot.helper.SnapshotDirHelper.getVersion;
import static io.oblevik.runtime.function.FunctionType.FLOW;
import static io.oblevik.runtime.function.FunctionType.GROOVY;
import static io.oblevik.runtime.function.FunctionType.PYTHON;
import static io.oblevik.runtime.function.FunctionType.RHINO;
import static java.lang.Integer.parseInt;
import static java.nio.file.Files.exists;
import static java.util.Comparator.comparingInt;

@Slf4j
@RequiredArgsConstructor
public class SnapshotFunctionReader {
    private static final String VERSION_SEPARATOR = ":";
    private static final String GROOVY_EXTENSION = "groovy";
    private static final String PYTHON_EXTENSION = "py";
    private static final String RHINO_EXTENSION = "js";

    /**
     * Shared by both trees; it starts at 1 and is incremented before use, so the first file
     * indexed gets id 2.
     */
    private final AtomicInteger idGenerator = new AtomicInteger(1);
    /**
     * Keyed by functionUid, "code:version" for versioned paths and the bare code otherwise; filled
     * only by the two load methods.
     */
    private final Map<String, FunctionMeta> functionsMeta = new HashMap<>(64);

    private final File snapshotPath;
    private final SnapshotReader snapshotReader;
    private final FunctionFileExtractor functionFileExtractor = new FunctionFileExtractor();
    private final FlowFileExtractor flowFileExtractor = new FlowFileExtractor();

    /**
     * Set only after a finished walk; a missing directory leaves it false, so the existence check
     * repeats on later calls.
     */
    private boolean functionsLoaded = false;
    private boolean flowsLoaded = false;

    /**
     * Splits on both slash kinds whatever the platform; an empty result, as for a path made only
     * of separators, is rejected because later offset lookups need segments.
     */
    private static String[] getSegments(Path path) {
        String[] segments = PATH_SEPARATOR_PATTERN.split(path.toString());
        if (segments.length == 0) {
            throw new IncorrectSnapshotException("Incorrect snapshot path " + path);
        }
        return segments;
    }

    /**
     * On the first call functions are indexed before flows, so their ids come first. An
     * IOException from reading the file is logged and rethrown unchecked, while a failed lookup
     * propagates as FunctionNotFoundInSnapshotException; a missing log level becomes
     * FunctionLogLevel.getDefault().
     */
    public FunctionDetails getFunction(String code, String version, Map<String, ScheduleContainer> allSchedules) {
        loadFunctions();
        loadFlows();
        try {
            FunctionMeta functionMeta = findFunction(code, version, allSchedules);
            FunctionResult functionResult = prepareFunctionResult(functionMeta);
            return FunctionDetails.builder()
                    .id(functionMeta.id())
                    .code(code)
                    .implId(functionMeta.implId())
                    .body(functionResult.getBody())
                    .type(functionMeta.type())
                    .arguments(functionResult.getAttributes().getArguments())
                    .categories(functionResult.getAttributes().getCategories())
                    .logLevel(Objects.requireNonNullElse(functionResult.getAttributes().getLogLevel(), FunctionLogLevel.getDefault()))
                    .description(functionResult.getAttributes().getDescription())
                    .build();
        } catch (IOException e) {
            log.error("Cannot read function {} (version {}) in functions dir {}", code, version, snapshotPath.getPath(), e);
            throw new RuntimeException(e);
        }
    }

    /**
     * FLOW entries go to the flow extractor and all other types to the function extractor; the
     * file is read anew on each call.
     */
    private FunctionResult prepareFunctionResult(FunctionMeta functionMeta) throws IOException {
        return functionMeta.type() == FLOW ? flowFileExtractor.readAttributesFromMatcher(functionMeta.path())
                :  functionFileExtractor.readAttributesFromMatcher(functionMeta.path());
    }

    /**
     * Returns the field itself, not a copy, after making sure both trees are indexed.
     */
    public Map<String, FunctionMeta> getFunctionsMeta() {
        loadFunctions();
        loadFlows();
        return functionsMeta;
    }

    /**
     * An exact key hit wins; only a null version may fall back to schedule or highest-version
     * selection, while a given version that is absent throws. Example: code "calc", version null,
     * with only "calc:2" and "calc:5" indexed, so the fallback chooses between those two.
     */
    private FunctionMeta findFunction(String code, @Nullable String version, Map<String, ScheduleContainer> allSchedules) {
        FunctionMeta functionMeta = functionsMeta.get(functionUid(code, version));
        if (functionMeta == null && version == null) {
            return getFunctionFromAppropriateVersion(code, allSchedules);
        }
        if (functionMeta == null) {
            throw new FunctionNotFoundInSnapshotException(code, version, snapshotPath.getPath());
        }
        return functionMeta;
    }

    /**
     * Profile and region for the schedule lookup come from the first match in the list. A null
     * schedule map, an unknown profile, no schedule for the region, no entry for the current date,
     * or an entry whose version has no indexed file each fall back to the highest version.
     */
    private FunctionMeta getFunctionFromAppropriateVersion(String code, Map<String, ScheduleContainer> allSchedules) {
        List<FunctionMeta> functions = findFunctionInAllVersions(code);
        if (functions.isEmpty()) {
            throw new FunctionNotFoundInSnapshotException(code, null, snapshotPath.getPath());
        }
        if (allSchedules == null) {
            return getInHighestVersion(functions);
        }
        FunctionMeta functionMeta = functions.get(0);
        String profile = functionMeta.profile();
        ScheduleContainer scheduleContainer = allSchedules.get(profile);
        if (scheduleContainer == null) {
            return getInHighestVersion(functions);
        }
        return scheduleContainer
                .getSchedule(functionMeta.region())
                .map(value -> value
                        .find(new Date())
                        .map(entry -> functions.stream()
                                .filter(f -> f.version().equals(entry.getVersion()))
                                .findAny()
                                .orElseGet(() -> getInHighestVersion(functions)))
                        .orElseGet(() -> getInHighestVersion(functions))
                ).orElseGet(() -> getInHighestVersion(functions));

    }

    /**
     * Compares versions as integers, so "10" beats "9"; a non-numeric version makes parseInt throw
     * NumberFormatException. The list is non-empty here because the caller checks that first.
     */
    private FunctionMeta getInHighestVersion(List<FunctionMeta> functionsMeta) {
        return functionsMeta.stream().max(comparingInt(meta -> parseInt(meta.version()))).get();
    }

    /**
     * Matches keys that start with the code and the colon, so "calc" finds "calc:2" but neither
     * "calculate:2" nor the bare key "calc".
     */
    private List<FunctionMeta> findFunctionInAllVersions(String code) {
        return functionsMeta.entrySet().stream()
                .filter(item -> item.getKey().startsWith(code + VERSION_SEPARATOR))
                .map(Map.Entry::getValue)
                .toList();
    }

    /**
     * Synchronized so concurrent first calls walk the tree only once. The walk covers the whole
     * subtree, and an unsupported extension or a duplicate key aborts it with
     * IncorrectSnapshotException before the flag is set.
     */
    private synchronized void loadFunctions() {
        if (!functionsLoaded) {
            Path functionsPath = snapshotReader.getPath(snapshotPath.toPath(), FUNCTIONS.getPath());
            if (!exists(functionsPath)) {
                return;
            }
            try (Stream<Path> stream = Files.walk(functionsPath)) {
                stream
                        .filter(Files::isRegularFile)
                        .forEach(this::processFunctionPath);
            } catch (IOException e) {
                log.error("Cannot read functions in {}", snapshotPath.getPath(), e);
                throw new RuntimeException(e);
            }
            // An empty functions tree only warns; the flag is still set, so the walk is not
            // repeated.
            if (functionsMeta.isEmpty()) {
                log.warn("Cannot find functions in snapshot {}", snapshotPath);
            }
            functionsLoaded = true;
        }
    }

    /**
     * Unlike functions, a missing flows directory only logs at trace level, and every file found
     * is treated as a flow whatever its extension.
     */
    private synchronized void loadFlows() {
        if (!flowsLoaded) {
            Path flowsPath = snapshotReader.getPath(snapshotPath.toPath(), FLOWS.getPath());
            if (!exists(flowsPath)) {
                log.trace("Flows folder {} not exists. Flows not present in snapshot.", snapshotPath.getPath());
                return;
            }
            try (Stream<Path> stream = Files.walk(flowsPath)) {
                stream
                        .filter(Files::isRegularFile)
                        .forEach(this::processFlowPath);
            } catch (IOException e) {
                log.error("Cannot read flows in {}", snapshotPath.getPath(), e);
                throw new RuntimeException(e);
            }
            flowsLoaded = true;
        }
    }

    /**
     * Version is resolved first because getFullCode uses it to decide where the code segments
     * start. implId reads the counter right after id increments it, so both carry the same value,
     * e.g. 2 and 2 for the first file.
     */
    private void processFunctionPath(Path path) {
        String[] segments = getSegments(path);
        String version = getVersion(path, segments);
        String code = getFullCode(path, segments, version);
        FunctionMeta functionMeta = FunctionMeta.builder()
                .profile(getProfile(path, segments))
                .region(getRegion(path, segments))
                .version(version)
                .code(code)
                .type(getFunctionType(path))
                .path(path)
                .id(idGenerator.incrementAndGet())
                .implId(idGenerator.get())
                .build();
        addFunctionMeta(code, version, functionMeta);
    }

    /**
     * Same as processFunctionPath except that the type is always FLOW and the code passes through
     * FlowPrefix.withPrefix before keying.
     */
    private void processFlowPath(Path path) {
        String[] segments = getSegments(path);
        String version = getVersion(path, segments);
        String code = FlowPrefix.withPrefix(getFullCode(path, segments, version));
        FunctionMeta functionMeta = FunctionMeta.builder()
                .profile(getProfile(path, segments))
                .region(getRegion(path, segments))
                .version(version)
                .code(code)
                .type(FLOW)
                .path(path)
                .id(idGenerator.incrementAndGet())
                .implId(idGenerator.get())
                .build();
        addFunctionMeta(code, version, functionMeta);
    }

    /**
     * Matches the extension case-sensitively against "groovy", "py" and "js"; anything else,
     * including a name with no extension or "PY", throws IncorrectSnapshotException.
     */
    private FunctionType getFunctionType(Path path) {
        String fileName = path.getFileName().toString();
        String extension = FilenameUtils.getExtension(fileName);
        FunctionType type;
        switch (extension) {
            case GROOVY_EXTENSION -> type = GROOVY;
            case PYTHON_EXTENSION -> type = PYTHON;
            case RHINO_EXTENSION -> type = RHINO;
            default -> throw new IncorrectSnapshotException("Unsupported functions with extension " + path.getFileName());
        }
        return type;
    }

    /**
     * Duplicates are rejected rather than overwritten, so two files resolving to the same code and
     * version fail the whole load.
     */
    private void addFunctionMeta(String code, String version, FunctionMeta functionMeta) {
        String functionUid = functionUid(code, version);
        if (functionsMeta.containsKey(functionUid)) {
            throw new IncorrectSnapshotException("Snapshot contains two functions with same name " + functionUid);
        }
        functionsMeta.put(functionUid, functionMeta);
    }

    /**
     * Must stay in step with findFunctionInAllVersions, which relies on the colon separator in
     * versioned keys.
     */
    private String functionUid(String code, @Nullable String version) {
        return version == null ? code : code + VERSION_SEPARATOR + version;
    }

}
