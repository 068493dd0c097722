package pl.dormezo.hyperon.rest.configuration;

import io.oblevik.runtime.core.OblevikEngine;
import io.oblevik.runtime.core.OblevikEngineFactory;

import java.util.List;

import javax.sql.DataSource;

import org.springframework.boot.jdbc.init.DataSourceScriptDatabaseInitializer;
import org.springframework.boot.sql.init.DatabaseInitializationMode;
import org.springframework.boot.sql.init.DatabaseInitializationSettings;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.context.annotation.PropertySource;
import org.springframework.core.env.Environment;

/**
 * Brings the runtime engine into the program: {@link OblevikEngineFactory} on the application's
 * DataSource (the dialect comes from its JDBC URL), destroyed with the context. The runtime's
 * tables come from io/oblevik/runtime/sql/schema.sql, run as spring.sql.init.mode says (by default
 * on an embedded database only). Without settings the DataSource is the H2 database of
 * oblevik-runtime.properties.
 */
@Configuration
@PropertySource("classpath:pl/dormezo/hyperon/rest/configuration/oblevik-runtime.properties")
public class HyperonRuntimeRestEngineConfiguration {

    @Bean
    public DataSourceScriptDatabaseInitializer oblevikRuntimeSchemaInitializer(DataSource dataSource, Environment environment) {
        DatabaseInitializationSettings settings = new DatabaseInitializationSettings();
        settings.setSchemaLocations(List.of("classpath:io/oblevik/runtime/sql/schema.sql"));
        settings.setMode(environment.getProperty("spring.sql.init.mode", DatabaseInitializationMode.class,
                DatabaseInitializationMode.EMBEDDED));
        return new DataSourceScriptDatabaseInitializer(dataSource, settings);
    }

    @Bean(destroyMethod = "destroy")
    @DependsOn("oblevikRuntimeSchemaInitializer")
    public OblevikEngineFactory oblevikEngineFactory(DataSource dataSource) {
        return new OblevikEngineFactory(dataSource);
    }

    @Bean
    public OblevikEngine oblevikEngine(OblevikEngineFactory oblevikEngineFactory) {
        return oblevikEngineFactory.create();
    }
}
