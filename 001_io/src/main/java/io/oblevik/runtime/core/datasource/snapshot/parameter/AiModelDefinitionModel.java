package io.oblevik.runtime.core.datasource.snapshot.parameter;

import java.util.Date;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * AI model definition file of a parameter: the name of the uploaded model file and when it was
 * uploaded.
 */
@Data
@NoArgsConstructor
public class AiModelDefinitionModel {
    private String fileName;
    private Date uploadDate;
}
