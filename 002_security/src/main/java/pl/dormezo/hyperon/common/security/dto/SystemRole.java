package pl.dormezo.hyperon.common.security.dto;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A role and the codes of the rights it grants; equal by code.
 */
@Getter
@Setter
@ToString
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public class SystemRole implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer id;
    @EqualsAndHashCode.Include
    private String code;
    private String name;
    private Set<String> rights = new HashSet<>();
}
