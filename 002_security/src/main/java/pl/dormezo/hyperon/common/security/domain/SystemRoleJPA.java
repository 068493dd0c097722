package pl.dormezo.hyperon.common.security.domain;

import java.util.HashSet;
import java.util.Set;

import jakarta.persistence.CollectionTable;
import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.Table;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

/**
 * A role (table sec_role) and the codes of the rights it grants (table sec_role_right). Equal by
 * code, so a freshly mapped role matches the managed one in a user's role set.
 */
@Entity
@Table(name = "sec_role")
@Getter
@Setter
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public class SystemRoleJPA {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer id;

    @EqualsAndHashCode.Include
    private String code;

    private String name;

    @ElementCollection
    @CollectionTable(name = "sec_role_right", joinColumns = @JoinColumn(name = "role_id"))
    @Column(name = "right_code")
    private Set<String> rights = new HashSet<>();
}
