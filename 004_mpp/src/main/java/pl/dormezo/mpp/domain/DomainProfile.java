package pl.dormezo.mpp.domain;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A domain profile, keyed by its code; its configuration goes with it.
 */
@Entity
@Table(name = "domainprofile")
@Getter
@Setter
@NoArgsConstructor
@ToString(exclude = "profileConfiguration")
public class DomainProfile {

    @Id
    @Column(name = "code")
    private String code;

    @Column(name = "description")
    private String description;

    /**
     * Setting null deletes the stored configuration.
     */
    @OneToOne(mappedBy = "profile", cascade = CascadeType.ALL, orphanRemoval = true)
    private ProfileConfiguration profileConfiguration;
}
