package pl.dormezo.mpp.domain;

import java.util.Objects;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * How a profile treats new and listed elements: the tag added to new parameters, functions and
 * flows, and whether their lists are filtered. Keyed by the profile's code.
 */
@Entity
@Table(name = "profileconfiguration")
@Getter
@Setter
@NoArgsConstructor
@ToString(exclude = "profile")
public class ProfileConfiguration {

    @Id
    @Column(name = "profile_code")
    private String code;

    @OneToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "profile_code", insertable = false, updatable = false)
    private DomainProfile profile;

    /**
     * Name of the tag.
     */
    @Column(name = "default_tag")
    private String defaultTag;

    @Column(name = "autotag_parameters")
    private boolean addTagAutomaticallyToNewParameters;

    @Column(name = "autotag_functions")
    private boolean addTagAutomaticallyToNewFunctions;

    @Column(name = "autotag_flows")
    private boolean addTagAutomaticallyToNewFlows;

    @Column(name = "filter_parameters")
    private boolean shouldFilterParameters;

    @Column(name = "filter_functions")
    private boolean shouldFilterFunctions;

    @Column(name = "filter_flows")
    private boolean shouldFilterFlows;

    public boolean isNotEqualDefaultTag(String otherDefaultTag) {
        return !Objects.equals(defaultTag, otherDefaultTag);
    }
}
