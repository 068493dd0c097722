/*
 * Holds one parameter's settings and its input and output level lists, with Lombok generating the
 * accessors, equality, builder and constructors. The custom setters store an empty or null list as
 * null, and trimCode returns a copy with whitespace trimmed from the parameter's code and from
 * each level's code.
 */
package io.oblevik.runtime.core.datasource.snapshot.parameter;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

@Setter
@Getter
@ToString
@EqualsAndHashCode
@NoArgsConstructor
@AllArgsConstructor
@Builder(toBuilder = true)
public class ParameterModel {

    private String code;
    private String description;
    private boolean nullable;
    private boolean dictionary;
    private boolean cacheable;
    private boolean distinct;
    private String sort;
    private String masterName;
    private ExternalSourceModel externalSource;
    private MatrixRef matrixRef;
    private boolean aiModelSource;
    /**
     * Left out of equals, hashCode and toString, so two models that differ only here compare
     * equal.
     */
    @ToString.Exclude
    @EqualsAndHashCode.Exclude
    private boolean slave;
    @ToString.Exclude
    @EqualsAndHashCode.Exclude
    private String label;
    private List<String> categories;
    private List<ParameterInputLevelModel> inputLevel = new ArrayList<>();
    private List<ParameterOutputLevelModel> outputLevel = new ArrayList<>();

    public void setCategories(List<String> categories) {
        // Null and empty lists are both stored as null, so callers check for null rather than for
        // emptiness.
        if (CollectionUtils.isEmpty(categories))
            this.categories = null;
        else
            this.categories = categories;
    }

    public void setInputLevel(List<ParameterInputLevelModel> inputLevel) {
        if (CollectionUtils.isEmpty(inputLevel))
            this.inputLevel = null;
        else
            this.inputLevel = inputLevel;
    }

    public void setOutputLevel(List<ParameterOutputLevelModel> outputLevel) {
        if (CollectionUtils.isEmpty(outputLevel))
            this.outputLevel = null;
        else
            this.outputLevel = outputLevel;
    }

    /**
     * Builds a new model through toBuilder and leaves this one unchanged; StringUtils.trim keeps a
     * null code null, and " A1 " becomes "A1".
     */
    public ParameterModel trimCode() {
        List<ParameterInputLevelModel> inputs = inputLevel == null ? null : inputLevel.stream()
                .map(input -> input.withCode(StringUtils.trim(input.getCode())))
                .collect(Collectors.toList());

        List<ParameterOutputLevelModel> outputs = outputLevel == null ? null : outputLevel.stream()
                .map(output -> output.withCode(StringUtils.trim(output.getCode())))
                .collect(Collectors.toList());

        // The builder does not go through the setters, so an empty level list stays empty here
        // instead of becoming null.
        return this.toBuilder()
                .code(StringUtils.trim(code))
                .inputLevel(inputs)
                .outputLevel(outputs)
                .build();
    }

}
