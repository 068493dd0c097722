/*
 * Turns a FlowDto into JSON text and back through one shared Jackson ObjectMapper, rethrowing JSON
 * failures as unchecked RuntimeExceptions.
 */
package io.oblevik.runtime.flow.dto;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

public final class FlowDtoConverter {

    private FlowDtoConverter() { }

    /**
     * Registers each Jackson module the service loader finds on the classpath; this one configured
     * mapper is reused by both static methods.
     */
    private static final ObjectMapper mapper = new ObjectMapper().findAndRegisterModules();

    public static String convertToString(FlowDto flowDto) {
        try {
            return mapper.writeValueAsString(flowDto);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }

    public static FlowDto convertToDto(String flowString) {
        try {
            return mapper.readValue(flowString, FlowDto.class);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }
}
