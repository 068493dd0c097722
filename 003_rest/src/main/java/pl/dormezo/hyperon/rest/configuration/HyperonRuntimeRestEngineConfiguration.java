package pl.dormezo.hyperon.rest.configuration;

import io.oblevik.runtime.core.OblevikEngine;
import io.oblevik.runtime.core.OblevikEngineFactory;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.sql.init.dependency.DependsOnDatabaseInitialization;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Brings the runtime engine into the program: {@link OblevikEngineFactory} on the application's
 * DataSource (the dialect comes from its JDBC URL), made once the schema scripts have run and
 * destroyed with the context. AI-model parameters are served when the setting
 * oblevik.runtime.ai-model.enabled is true.
 */
@Configuration
public class HyperonRuntimeRestEngineConfiguration {

    @Bean(destroyMethod = "destroy")
    @DependsOnDatabaseInitialization
    public OblevikEngineFactory oblevikEngineFactory(DataSource dataSource,
                                                     @Value("${oblevik.runtime.ai-model.enabled:false}") boolean aiModelEnabled) {
        OblevikEngineFactory factory = new OblevikEngineFactory(dataSource);
        factory.setAiModelEnabled(aiModelEnabled);
        return factory;
    }

    @Bean
    public OblevikEngine oblevikEngine(OblevikEngineFactory oblevikEngineFactory) {
        return oblevikEngineFactory.create();
    }
}
