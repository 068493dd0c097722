/*
 * Static helpers for the filesystem paths used when reading snapshots: creating directories and
 * files under a base path, turning dotted names into nested paths, trimming one trailing separator
 * and taking a path's last element. The methods share no state.
 */
package io.oblevik.runtime.core.datasource.snapshot.domain;

import com.google.common.base.Preconditions;

import jakarta.validation.constraints.NotNull;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.FilenameUtils;

@Slf4j
public final class PathUtils {

  private static final String SEPARATOR = ".";

  /**
   * Throws so that even reflective instantiation fails; every member is static.
   */
  private PathUtils() {
    throw new IllegalStateException("Can't be invoked. This is util class.");
  }

  public static Path createPath(Path path, String other) throws IOException {
    return createPath(path, Paths.get(other));
  }

  public static Path createPath(Path path, Path other) throws IOException {
    // createDirectories makes all missing ancestors and does not fail when the target already
    // exists as a directory.
    return Files.createDirectories(path.resolve(other));
  }

  public static Path createFile(Path path, String file) throws IOException {
    return createFile(path, Paths.get(file));
  }

  public static Path createFile(Path path, Path file) throws IOException {
    // The directory is ensured first; Files.createFile then fails if the file already exists, so
    // this never overwrites.
    Files.createDirectories(path);
    return Files.createFile(path.resolve(file));
  }

  public static Path createFile(Path path) throws IOException {
    // The path must have a parent element, so a single-name relative path is not accepted.
    Files.createDirectories(path.getParent());
    return Files.createFile(path);
  }

  public static Path nameToPath(String name) {
    Preconditions.checkNotNull(name);
    // Every dot becomes the platform separator, e.g. "a.b.c" gives a/b/c on Unix; a name without
    // dots stays one element.
    return Paths.get(name.replace(SEPARATOR, File.separator));
  }

  public static boolean containsPath(Path fullPath, Path toCheck) {
    // Iterating a Path visits single name elements, so a/b/c contains b but never the two-element
    // path a/b.
    for (Path it : fullPath) {
      if (it.equals(toCheck)) {
        return true;
      }
    }

    return false;
  }

  public static String normalizePath(String path) {
    // Only one trailing slash is dropped: "x//" becomes "x/".
    if (path.endsWith("/")) {
      return path.substring(0, path.length() - 1);
    } else {
      return path;
    }
  }

  public static String removeLastSeparatorFrom(Path path) {

    String pathAsString = path.toString();
    // Both the platform separator and '/' are checked, but only one trailing character is removed.
    if (pathAsString.endsWith(File.separator) || pathAsString.endsWith("/")) {
      return pathAsString.substring(0, pathAsString.length() - 1);
    }
    return pathAsString;
  }

  public static boolean hasFile(Path dirName, String fileName) {
    try (Stream<Path> list = Files.list(dirName)) {
      // Path.endsWith(String) compares whole trailing name elements, so "b.txt" does not match
      // "ab.txt"; the listing is not recursive.
      return list.anyMatch(f -> f.endsWith(fileName));
    } catch (IOException e) {
      // A missing or unreadable directory is logged and reported as not containing the file.
      log.error(e.getMessage(), e);
      return false;
    }
  }

  @NotNull
  public static String getLastElement(Path path) {
    // A null path or one with no file name, such as a root, yields an empty string, which keeps
    // the @NotNull contract.
    if(path == null) {
      return "";
    }
    Path lastSubPath = path.getFileName();
    return lastSubPath == null ? "" : FilenameUtils.normalizeNoEndSeparator(lastSubPath.toString());
  }
}
