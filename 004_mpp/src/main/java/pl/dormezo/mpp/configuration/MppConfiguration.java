package pl.dormezo.mpp.configuration;

import javax.sql.DataSource;

import org.springframework.boot.autoconfigure.AutoConfigurationExcludeFilter;
import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.boot.context.TypeExcludeFilter;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.FilterType;
import org.springframework.core.io.ClassPathResource;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.jdbc.datasource.init.DataSourceInitializer;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;

/**
 * The beans of 004_mpp: its services, its JPA entities and repositories on the application's
 * DataSource, and its tables created there.
 */
@Configuration
@ComponentScan(basePackages = "pl.dormezo.mpp", excludeFilters = {
        @ComponentScan.Filter(type = FilterType.CUSTOM, classes = TypeExcludeFilter.class),
        @ComponentScan.Filter(type = FilterType.CUSTOM, classes = AutoConfigurationExcludeFilter.class)})
@EntityScan("pl.dormezo.mpp.domain")
@EnableJpaRepositories("pl.dormezo.mpp.dao")
public class MppConfiguration {

    public static final String SCHEMA = "pl/dormezo/mpp/sql/schema.sql";

    @Bean
    public DataSourceInitializer mppSchemaInitializer(DataSource dataSource) {
        DataSourceInitializer initializer = new DataSourceInitializer();
        initializer.setDataSource(dataSource);
        initializer.setDatabasePopulator(new ResourceDatabasePopulator(new ClassPathResource(SCHEMA)));
        return initializer;
    }
}
