/*
 * Extends ExternalStorageDao with every operation doing nothing, so entries keep their level
 * values, "@" addresses included, exactly as loaded.
 */
package io.oblevik.runtime.dao.external;

import io.oblevik.runtime.engine.core.parameter.ParameterEntry;
import io.oblevik.runtime.model.Parameter;

import java.util.Collection;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NoopExternalStorageDao extends ExternalStorageDao{

    private static final Logger log = LoggerFactory.getLogger(NoopExternalStorageDao.class);

    public NoopExternalStorageDao(){
        super(null, null);
        // The only visible effect of this class is this debug message at construction.
        log.debug("External storage DAO disabled");
    }


    @Override
    public void resolveExternalValues( Parameter parameter ){

    }


    @Override
    public void resolveExternalValues( Parameter parameter, Collection<ParameterEntry> rows ){

    }


    @Override
    public void resolveExternalLevel( Collection<? extends ParameterEntry> rows, int levelIndex ){

    }


    /**
     * Unlike the database implementation, the buffer is neither read nor cleared.
     */
    @Override
    public void fetchExternalValues( Map<Integer,ResolveRequest> buffer ){

    }
}
