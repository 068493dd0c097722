package pl.dormezo.mpp.configuration;

import java.util.List;

import javax.sql.DataSource;

import org.springframework.boot.autoconfigure.AutoConfigurationExcludeFilter;
import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.boot.context.TypeExcludeFilter;
import org.springframework.boot.jdbc.init.DataSourceScriptDatabaseInitializer;
import org.springframework.boot.sql.init.DatabaseInitializationMode;
import org.springframework.boot.sql.init.DatabaseInitializationSettings;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.FilterType;
import org.springframework.context.annotation.Import;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;

import pl.dormezo.hyperon.common.security.configuration.HyperonSecurityConfiguration;

/**
 * The beans of 004_mpp: its services, its JPA entities and repositories on the application's
 * DataSource, and its tables created there. The users, roles and rights it checks come from
 * 002_security's configuration.
 */
@Configuration
@ComponentScan(basePackages = "pl.dormezo.mpp", excludeFilters = {
        @ComponentScan.Filter(type = FilterType.CUSTOM, classes = TypeExcludeFilter.class),
        @ComponentScan.Filter(type = FilterType.CUSTOM, classes = AutoConfigurationExcludeFilter.class)})
@EntityScan("pl.dormezo.mpp.domain")
@EnableJpaRepositories("pl.dormezo.mpp.dao")
@Import(HyperonSecurityConfiguration.class)
public class MppConfiguration {

    public static final String SCHEMA = "classpath:pl/dormezo/mpp/sql/schema.sql";

    /**
     * Runs the re-runnable DDL on every start, before JPA starts.
     */
    @Bean
    public DataSourceScriptDatabaseInitializer mppSchemaInitializer(DataSource dataSource) {
        DatabaseInitializationSettings settings = new DatabaseInitializationSettings();
        settings.setSchemaLocations(List.of(SCHEMA));
        settings.setMode(DatabaseInitializationMode.ALWAYS);
        return new DataSourceScriptDatabaseInitializer(dataSource, settings);
    }
}
