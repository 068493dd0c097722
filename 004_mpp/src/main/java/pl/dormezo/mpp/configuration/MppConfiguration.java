package pl.dormezo.mpp.configuration;

import org.springframework.boot.autoconfigure.AutoConfigurationExcludeFilter;
import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.boot.context.TypeExcludeFilter;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.FilterType;
import org.springframework.context.annotation.Import;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;

import pl.dormezo.hyperon.common.security.configuration.HyperonSecurityConfiguration;

/**
 * The beans of 004_mpp: its services, and JPA over its entities and repositories on the
 * application's DataSource. Its tables come from the script pl/dormezo/mpp/sql/schema.sql
 * (spring.sql.init.schema-locations); the users, roles and rights it checks from 002_security's
 * configuration.
 */
@Configuration
@ComponentScan(basePackages = "pl.dormezo.mpp", excludeFilters = {
        @ComponentScan.Filter(type = FilterType.CUSTOM, classes = TypeExcludeFilter.class),
        @ComponentScan.Filter(type = FilterType.CUSTOM, classes = AutoConfigurationExcludeFilter.class)})
@EntityScan("pl.dormezo.mpp.domain")
@EnableJpaRepositories("pl.dormezo.mpp.dao")
@Import(HyperonSecurityConfiguration.class)
public class MppConfiguration {
}
