package pl.dormezo.hyperon.common.security.domain;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A right that roles may grant (table sec_right), known by its code.
 */
@Entity
@Table(name = "sec_right")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class SystemRightJPA {

    @Id
    private String code;

    private String description;
}
