package pl.dormezo.hyperon.rest.configuration;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

import pl.dormezo.mpp.configuration.MppConfiguration;

/**
 * Brings domain profiles, tag rights and the snapshot import configuration (004_mpp) into the
 * program: its services, and JPA over its entities beside 002_security's on the application's
 * DataSource. Its tables come from the script pl/dormezo/mpp/sql/schema.sql
 * (spring.sql.init.schema-locations).
 */
@Configuration
@Import(MppConfiguration.class)
public class HyperonRuntimeRestMppConfiguration {
}
