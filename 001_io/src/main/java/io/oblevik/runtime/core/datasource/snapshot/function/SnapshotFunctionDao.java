/*
 * Implements FunctionDao over a file snapshot. SnapshotFunctionReader supplies parsed function
 * details and index entries, and VersionDao supplies schedules and region versions. Details become
 * a language-specific runtime function by switching on the type, with argument names joined by
 * commas and a name-to-type map attached. Index entries become basic heads carrying a version id
 * resolved from profile, region and version number. Update tracking reports a fixed timestamp and
 * no trackables.
 */
package io.oblevik.runtime.core.datasource.snapshot.function;

import io.oblevik.runtime.core.datasource.FunctionDao;
import io.oblevik.runtime.core.datasource.VersionDao;
import io.oblevik.runtime.core.datasource.snapshot.helper.SnapshotDataSourceConstants;
import io.oblevik.runtime.function.log.FunctionLogLevel;
import io.oblevik.runtime.model.FlowFunction;
import io.oblevik.runtime.model.Function;
import io.oblevik.runtime.model.GroovyFunction;
import io.oblevik.runtime.model.PythonFunction;
import io.oblevik.runtime.model.RegionVersion;
import io.oblevik.runtime.model.RhinoFunction;
import io.oblevik.runtime.sync.Trackable;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

@RequiredArgsConstructor
@Slf4j
public class SnapshotFunctionDao implements FunctionDao {
  private static final String ARGUMENTS_DELIMITER = ",";

  private final SnapshotFunctionReader snapshotFileReader;
  private final VersionDao versionDao;

  @Override
  public Function getFunction(String code, String ver, int sid) {
    FunctionDetails functionDetails = snapshotFileReader.getFunction(code, ver, versionDao.getAllSchedules());
    return buildFunction(functionDetails);
  }

  @Override
  public Date getMaxLastUpdate() {
    return SnapshotDataSourceConstants.YEAR_AGO;
  }

  @Override
  public List<Trackable> getAllLastUpdates() {
    return Collections.emptyList();
  }

  @Override
  public List<Function> getAllHeads() {
    // Region versions are loaded once and shared across every index entry rather than fetched per
    // function.
    Map<Integer, RegionVersion> versions = versionDao.getAllRegionVersions();
    return snapshotFileReader.getFunctionsMeta()
        .values()
        .stream()
        .map(functionMeta -> buildBasicFunction(functionMeta, versions))
        .toList();
  }

  @Override
  public List<String> getArgumentsForFunction(String functionCode) {
    // Loads the full function just to split its comma-joined names; with no arguments the result
    // is an empty list.
    return Arrays.stream(getFunction(functionCode, null, SnapshotDataSourceConstants.NO_SESSION_ID).getArgs().split(ARGUMENTS_DELIMITER))
        .filter(arg -> !arg.isEmpty())
        .toList();
  }

  private Function buildBasicFunction(FunctionMeta functionMeta,
                                      Map<Integer, RegionVersion> allRegionVersions) {
    // Heads carry no body or arguments, always log at INFO, and use the fixed YEAR_AGO timestamp.
    return new Function(functionMeta.id(),
        functionMeta.implId(),
        functionMeta.code(),
        functionMeta.type().name(),
        SnapshotDataSourceConstants.YEAR_AGO,
        getVersionId(functionMeta, allRegionVersions),
        FunctionLogLevel.INFO);
  }

  private Function buildFunction(FunctionDetails functionDetails) {
    // The type comes from the file extractor. A null type, as getFunctionType gives for unknown
    // extensions, makes this switch throw NullPointerException, and any other unlisted type throws
    // UnsupportedOperationException.
    return switch (functionDetails.type()) {
      case RHINO -> buildRhinoFunction(functionDetails);
      case PYTHON -> buildPythonFunction(functionDetails);
      case GROOVY -> buildGroovyFunction(functionDetails);
      case FLOW -> buildFlowFunction(functionDetails);
      default -> throw new UnsupportedOperationException(functionDetails.type().toString());
    };
  }

  private RhinoFunction buildRhinoFunction(FunctionDetails functionDetails) {
    RhinoFunction function = new RhinoFunction(functionDetails.id(),
        functionDetails.implId(),
        functionDetails.code(),
        getArguments(functionDetails),
        functionDetails.body(),
        SnapshotDataSourceConstants.YEAR_AGO,
        functionDetails.logLevel());
    function.setArgumentToType(getArgumentsWithType(functionDetails));
    return function;
  }

  private PythonFunction buildPythonFunction(FunctionDetails functionDetails) {
    PythonFunction function = new PythonFunction(functionDetails.id(),
        functionDetails.implId(),
        functionDetails.code(),
        getArguments(functionDetails),
        functionDetails.body(),
        SnapshotDataSourceConstants.YEAR_AGO,
        functionDetails.logLevel());
    function.setArgumentToType(getArgumentsWithType(functionDetails));
    return function;
  }

  private GroovyFunction buildGroovyFunction(FunctionDetails functionDetails) {
    GroovyFunction function = new GroovyFunction(functionDetails.id(),
        functionDetails.implId(),
        functionDetails.code(),
        getArguments(functionDetails),
        functionDetails.body(),
        SnapshotDataSourceConstants.YEAR_AGO,
        functionDetails.logLevel());
    function.setArgumentToType(getArgumentsWithType(functionDetails));
    return function;
  }

  /**
   * Flow functions get neither the joined argument names nor the name-to-type map.
   */
  private FlowFunction buildFlowFunction(FunctionDetails functionDetails) {
    return new FlowFunction(functionDetails.id(),
        functionDetails.implId(),
        functionDetails.code(),
        functionDetails.body(),
        SnapshotDataSourceConstants.YEAR_AGO,
        functionDetails.logLevel());
  }

  /**
   * Collectors.toMap throws IllegalStateException if two arguments share a name, so names must be
   * unique within a function.
   */
  private Map<String, String> getArgumentsWithType(FunctionDetails functionDetails) {
    return functionDetails.arguments()
        .stream()
        .collect(Collectors.toMap(FunctionArgumentModel::getName, FunctionArgumentModel::getType));
  }

  /**
   * Names are joined in list order: arguments a and b give "a,b", and an empty list gives an empty
   * string, which getArgumentsForFunction splits back apart.
   */
  private static String getArguments(FunctionDetails functionDetails) {
    return functionDetails.arguments()
        .stream()
        .map(FunctionArgumentModel::getName)
        .collect(Collectors.joining(ARGUMENTS_DELIMITER));
  }

  /**
   * Returns the id of the region version whose region, number and profile all equal the entry's.
   * It returns 0 when the entry has no version or none matches, and the no-match case also logs a
   * warning. With several matches, findAny may return any of them.
   */
  private int getVersionId(FunctionMeta functionMeta, Map<Integer, RegionVersion> allRegionVersions) {
    if (functionMeta.version() != null) {
      Optional<RegionVersion> version = allRegionVersions.values()
          .stream()
          .filter(rv -> Objects.equals(rv.getRegion(), functionMeta.region())
              && Objects.equals(rv.getNumber(), functionMeta.version())
              && Objects.equals(rv.getProfileCode(), functionMeta.profile()))
          .findAny();
      if (version.isPresent()) {
        return version.get().getId();
      }
      log.warn("Cannot find function ({}.{},{}) version in all snapshot versions",
          functionMeta.profile(),
          functionMeta.region(),
          functionMeta.version());
    }
    return 0;
  }
}
