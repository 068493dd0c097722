package pl.dormezo.mpp.mp.api.dto.category;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import pl.dormezo.hyperon.common.security.domain.SystemRights;

/**
 * A tag (row of CATEGORY). Access-control tags guard what they tag through the rights named after
 * them; basic tags need only the general rights.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TagDto {

    private String name;
    private boolean accessControl;

    /**
     * Right names, the prefix plus the upper-cased name, of the access-control tags among these.
     */
    public static Set<String> accessControlRights(Collection<TagDto> tags, SystemRights prefix) {
        Set<String> rights = new LinkedHashSet<>();
        if (tags != null) {
            tags.stream().filter(TagDto::isAccessControl).forEach(t -> rights.add(prefix + t.getName().toUpperCase()));
        }
        return rights;
    }
}
