package pl.dormezo.hyperon.rest.configuration;

import io.oblevik.runtime.core.OblevikEngine;
import io.oblevik.runtime.core.OblevikEngineFactory;

import javax.sql.DataSource;

import org.springframework.boot.sql.init.dependency.DependsOnDatabaseInitialization;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Brings the runtime engine into the program: {@link OblevikEngineFactory} on the application's
 * DataSource (the dialect comes from its JDBC URL), made once the schema scripts have run and
 * destroyed with the context.
 */
@Configuration
public class HyperonRuntimeRestEngineConfiguration {

    @Bean(destroyMethod = "destroy")
    @DependsOnDatabaseInitialization
    public OblevikEngineFactory oblevikEngineFactory(DataSource dataSource) {
        return new OblevikEngineFactory(dataSource);
    }

    @Bean
    public OblevikEngine oblevikEngine(OblevikEngineFactory oblevikEngineFactory) {
        return oblevikEngineFactory.create();
    }
}
