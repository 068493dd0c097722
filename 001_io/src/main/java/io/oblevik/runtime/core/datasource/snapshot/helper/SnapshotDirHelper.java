/*
 * Pulls profile, region, version and dotted function code out of pre-split path segments. Profile,
 * region and version sit at fixed offsets from the last "@profiles" segment, so directories above
 * it, such as the snapshot root, are ignored. Region and version exist only when "@regions" sits
 * two segments after it. Missing segments raise IncorrectSnapshotException, while absent markers
 * yield null.
 */
package io.oblevik.runtime.core.datasource.snapshot.helper;

import io.oblevik.runtime.core.datasource.snapshot.IncorrectSnapshotException;

import java.nio.file.Path;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

import static java.util.Arrays.asList;

/**
 * Resolves parts of snapshot paths laid out as
 * {@code @profiles/<profile>/@regions/<region>/<version>/...} or {@code @global/...}.
 */
public final class SnapshotDirHelper {
    private static final String PROFILES_PREFIX = "@profiles";
    private static final String REGIONS_PREFIX = "@regions";
    private static final String GLOBAL_PREFIX = "@global";
    private static final String FULL_CODE_DELIMITER = ".";

    private SnapshotDirHelper() {
    }

    public static String getFullCode(Path path, String[] segments, String version) {
        List<String> segmentsList = asList(segments);
        int fullCodeDirIdx;
        if (version != null) {
            fullCodeDirIdx = segmentsList.lastIndexOf(PROFILES_PREFIX) + 5;
        } else if (segmentsList.contains(PROFILES_PREFIX)) {
            fullCodeDirIdx = segmentsList.lastIndexOf(PROFILES_PREFIX) + 2;
        } else {
            fullCodeDirIdx = segmentsList.lastIndexOf(GLOBAL_PREFIX) + 1;
        }
        if (segmentsList.size() < fullCodeDirIdx) {
            throw new IncorrectSnapshotException("Incorrect snapshot path " + path);
        }
        String fullCode = String.join(FULL_CODE_DELIMITER, segmentsList.subList(fullCodeDirIdx, segmentsList.size()));
        return FilenameUtils.getBaseName(fullCode);
    }

    public static String getProfile(Path path, String[] segments) {
        if (!asList(segments).contains(PROFILES_PREFIX)) {
            return null;
        }
        int profileIdx = asList(segments).lastIndexOf(PROFILES_PREFIX) + 1;
        if (profileIdx >= segments.length) {
            throw new IncorrectSnapshotException("Cannot find profile directory inside " + PROFILES_PREFIX +  " " + path.toString());
        }
        return segments[profileIdx];
    }

    public static String getRegion(Path path, String[] segments) {
        if (!hasRegionSegment(segments)) {
            return null;
        }
        int regionIdx = asList(segments).lastIndexOf(PROFILES_PREFIX) + 3;
        if (regionIdx >= segments.length) {
            throw new IncorrectSnapshotException("Cannot find region directory inside " + PROFILES_PREFIX + " " + path.toString());
        }
        return segments[regionIdx];
    }

    public static String getVersion(Path path, String[] segments) {
        if (!hasRegionSegment(segments)) {
            return null;
        }
        int versionIdx = asList(segments).lastIndexOf(PROFILES_PREFIX) + 4;
        if (versionIdx >= segments.length) {
            throw new IncorrectSnapshotException("Cannot find version directory inside " + PROFILES_PREFIX + " " + path.toString());
        }
        return segments[versionIdx];
    }

    private static boolean hasRegionSegment(String[] segments) {
        List<String> segmentsList = asList(segments);
        if (!segmentsList.contains(PROFILES_PREFIX)) {
            return false;
        }
        int regionsMarkerIdx = segmentsList.lastIndexOf(PROFILES_PREFIX) + 2;
        return regionsMarkerIdx < segments.length && REGIONS_PREFIX.equals(segments[regionsMarkerIdx]);
    }
}
