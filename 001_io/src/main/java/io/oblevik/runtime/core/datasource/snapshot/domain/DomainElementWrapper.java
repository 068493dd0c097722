package io.oblevik.runtime.core.datasource.snapshot.domain;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Info file of a domain element: its name, description and tags.
 */
@Data
@NoArgsConstructor
public class DomainElementWrapper {
    private String name;
    private String description;
    private List<String> tags;
}
