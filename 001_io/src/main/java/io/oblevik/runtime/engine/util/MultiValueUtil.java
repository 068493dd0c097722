package io.oblevik.runtime.engine.util;

import io.oblevik.runtime.engine.core.output.MultiValue;
import io.oblevik.runtime.exception.OblevikRuntimeException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.reflect.FieldUtils;

@Slf4j
public class MultiValueUtil {

  private MultiValueUtil() {
    throw new UnsupportedOperationException();
  }

  private final static Comparator<Map.Entry<String, Integer>> mapEntryCompareByValue =
    Comparator.comparing(Map.Entry::getValue);

  /**
   * Get keys sorted in the order used by rows where they are first added.
   *
   * @param multiValue MultiValue
   * @return keys
   * @throws OblevikRuntimeException in case of internal error
   */
  public static List<String> getKeys(MultiValue multiValue) {
    if (multiValue == null) {
      return Collections.emptyList();
    }
    try {
      Map<String, Integer> indexMap = getIndexMap(multiValue);
      List<Map.Entry<String, Integer>> indexMapping = new ArrayList<>(indexMap.entrySet());
      return indexMapping.stream()
        .sorted(mapEntryCompareByValue)
        .map(Map.Entry::getKey)
        .collect(Collectors.toList());
    } catch (Exception e) {
      log.error(e.getMessage(), e);
      throw new OblevikRuntimeException(e.getMessage(), e);
    }
  }

  /**
   * Get field indexMap describing how keys are mapped to columns.
   *
   * @throws IllegalAccessException in case of internal error - should never happen
   */
  private static Map<String, Integer> getIndexMap(MultiValue multiValue) throws IllegalAccessException {
    Map<String, Integer> indexMap = (Map<String, Integer>) FieldUtils.readField(multiValue, "indexMap", true);
    if (Objects.isNull(indexMap)) {
      return Collections.emptyMap();
    }
    return indexMap;
  }
}
