/*
 * Converts users between the persistence entity and the DTO in both directions, including their
 * role and preference sets. Scalar fields are copied one by one, while each set is rebuilt element
 * by element through the injected role and preference mappers, so those two beans must be wired
 * before any conversion runs. Each method returns null for a null input rather than an empty
 * result.
 */
package pl.dormezo.hyperon.common.security.mapper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import pl.dormezo.hyperon.common.security.domain.SystemRoleJPA;
import pl.dormezo.hyperon.common.security.domain.SystemUserJPA;
import pl.dormezo.hyperon.common.security.domain.SystemUserPreferenceJPA;
import pl.dormezo.hyperon.common.security.dto.SystemRole;
import pl.dormezo.hyperon.common.security.dto.SystemUser;
import pl.dormezo.hyperon.common.security.dto.SystemUserPreference;

@Component
public class SystemUserFullMapperImpl implements SystemUserFullMapper {

    /**
     * Converts single roles in both directions for the role-set helpers below.
     */
    @Autowired
    private SystemRoleMapper systemRoleMapper;

    /**
     * Converts single preferences in both directions for the preference-set helpers below.
     */
    @Autowired
    private SystemUserPreferenceMapper systemUserPreferenceMapper;

    @Override
    public SystemUser toDto(SystemUserJPA model) {
        // A null entity maps to null, so callers must handle a missing result.
        if ( model == null ) {
            return null;
        }

        SystemUser systemUser = new SystemUser();
        systemUser.setPassword( model.getPassword() );
        systemUser.setEmail( model.getEmail() );
        systemUser.setId( model.getId() );
        systemUser.setLogin( model.getLogin() );
        systemUser.setPasswordStatus( model.getPasswordStatus() );
        systemUser.setFirstName( model.getFirstName() );
        systemUser.setLastName( model.getLastName() );
        systemUser.setStatus( model.getStatus() );
        systemUser.setExternallyManaged( model.isExternallyManaged() );
        // Roles and preferences go through the helper methods below, which hand each element to
        // the injected mappers; a null set stays null instead of becoming empty.
        systemUser.setRoles( systemRoleJPASetToSystemRoleSet( model.getRoles() ) );
        systemUser.setPreferences( systemUserPreferenceJPASetToSystemUserPreferenceSet( model.getPreferences() ) );
        // Builds a new Date from the entity's millisecond value, so getCreateDate() must not be
        // null here or getTime() throws NullPointerException.
        systemUser.setCreateDate( new Date( model.getCreateDate().getTime() ) );
        return systemUser;
    }

    @Override
    public SystemUserJPA toModel(SystemUser dto) {
        if ( dto == null ) {
            return null;
        }

        SystemUserJPA systemUserJPA = new SystemUserJPA();
        systemUserJPA.setId( dto.getId() );
        systemUserJPA.setLogin( dto.getLogin() );
        systemUserJPA.setPassword( dto.getPassword() );
        systemUserJPA.setPasswordStatus( dto.getPasswordStatus() );
        systemUserJPA.setFirstName( dto.getFirstName() );
        systemUserJPA.setLastName( dto.getLastName() );
        systemUserJPA.setEmail( dto.getEmail() );
        // Unlike toDto, no new Date is constructed from the DTO's creation date, so a null date
        // passes through here without failing.
        systemUserJPA.setCreateDate( dto.getCreateDate() );
        systemUserJPA.setStatus( dto.getStatus() );
        systemUserJPA.setExternallyManaged( dto.isExternallyManaged() );
        // Nested sets are converted back through the toModel side of the same injected mappers.
        systemUserJPA.setRoles( systemRoleSetToSystemRoleJPASet( dto.getRoles() ) );
        systemUserJPA.setPreferences( systemUserPreferenceSetToSystemUserPreferenceJPASet( dto.getPreferences() ) );
        return systemUserJPA;
    }

    @Override
    public List<SystemUserJPA> toModel(List<SystemUser> dto) {
        if ( dto == null ) {
            return null;
        }

        // The result keeps the input's order and size; a null element becomes a null entry because
        // toModel(SystemUser) returns null for it.
        List<SystemUserJPA> list = new ArrayList<SystemUserJPA>( dto.size() );
        for ( SystemUser systemUser : dto ) {
            list.add( toModel( systemUser ) );
        }

        return list;
    }

    protected Set<SystemRole> systemRoleJPASetToSystemRoleSet(Set<SystemRoleJPA> set) {
        if ( set == null ) {
            return null;
        }

        // Sizes the set so the default 0.75 load factor is not exceeded while filling: 30 roles
        // give 30 / 0.75 + 1 = 41, while 3 roles give 5, raised to the floor of 16. Elements whose
        // mapped results are equal collapse into one.
        Set<SystemRole> set1 = new HashSet<SystemRole>( Math.max( (int) ( set.size() / .75f ) + 1, 16 ) );
        for ( SystemRoleJPA systemRoleJPA : set ) {
            set1.add( systemRoleMapper.toDto( systemRoleJPA ) );
        }

        return set1;
    }

    protected Set<SystemUserPreference> systemUserPreferenceJPASetToSystemUserPreferenceSet(Set<SystemUserPreferenceJPA> set) {
        if ( set == null ) {
            return null;
        }

        // Same capacity rule as the role conversion; each preference entity goes through the
        // preference mapper's toDto.
        Set<SystemUserPreference> set1 = new HashSet<SystemUserPreference>( Math.max( (int) ( set.size() / .75f ) + 1, 16 ) );
        for ( SystemUserPreferenceJPA systemUserPreferenceJPA : set ) {
            set1.add( systemUserPreferenceMapper.toDto( systemUserPreferenceJPA ) );
        }

        return set1;
    }

    protected Set<SystemRoleJPA> systemRoleSetToSystemRoleJPASet(Set<SystemRole> set) {
        if ( set == null ) {
            return null;
        }

        // Reverse of the role conversion, with the same capacity rule and collapsing of equal
        // results.
        Set<SystemRoleJPA> set1 = new HashSet<SystemRoleJPA>( Math.max( (int) ( set.size() / .75f ) + 1, 16 ) );
        for ( SystemRole systemRole : set ) {
            set1.add( systemRoleMapper.toModel( systemRole ) );
        }

        return set1;
    }

    protected Set<SystemUserPreferenceJPA> systemUserPreferenceSetToSystemUserPreferenceJPASet(Set<SystemUserPreference> set) {
        if ( set == null ) {
            return null;
        }

        // Reverse of the preference conversion, using the preference mapper's toModel for each
        // element.
        Set<SystemUserPreferenceJPA> set1 = new HashSet<SystemUserPreferenceJPA>( Math.max( (int) ( set.size() / .75f ) + 1, 16 ) );
        for ( SystemUserPreference systemUserPreference : set ) {
            set1.add( systemUserPreferenceMapper.toModel( systemUserPreference ) );
        }

        return set1;
    }
}
