/*
 * Converts users between the persistence entity and the DTO, copying only scalar fields such as
 * login, password, names, email, status and creation date. Roles and preferences are not set in
 * either direction, unlike the full mapper, so it needs no injected collaborators. A null input
 * yields null.
 */
package pl.dormezo.hyperon.common.security.mapper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.springframework.stereotype.Component;

import pl.dormezo.hyperon.common.security.domain.SystemUserJPA;
import pl.dormezo.hyperon.common.security.dto.SystemUser;

@Component
public class SystemUserMapperImpl implements SystemUserMapper {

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
        // Builds a new Date from the entity's millisecond value, so getCreateDate() must not be
        // null or getTime() throws NullPointerException.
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
        // The DTO's date is handed over without constructing a new Date, so a null date passes
        // through here.
        systemUserJPA.setCreateDate( dto.getCreateDate() );
        systemUserJPA.setStatus( dto.getStatus() );
        systemUserJPA.setExternallyManaged( dto.isExternallyManaged() );
        return systemUserJPA;
    }

    @Override
    public List<SystemUserJPA> toModel(List<SystemUser> dto) {
        if ( dto == null ) {
            return null;
        }

        // Order and size follow the input; a null element becomes a null entry because
        // toModel(SystemUser) returns null for it.
        List<SystemUserJPA> list = new ArrayList<SystemUserJPA>( dto.size() );
        for ( SystemUser systemUser : dto ) {
            list.add( toModel( systemUser ) );
        }

        return list;
    }
}
