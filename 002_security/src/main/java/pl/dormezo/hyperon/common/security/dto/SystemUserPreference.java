package pl.dormezo.hyperon.common.security.dto;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * One preference of a user; equal by key and value.
 */
@Getter
@Setter
@ToString
@EqualsAndHashCode(exclude = "id")
public class SystemUserPreference implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer id;
    private String key;
    private String value;
}
