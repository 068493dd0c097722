package pl.dormezo.hyperon.rest.configuration;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

import pl.dormezo.hyperon.common.security.configuration.HyperonSecurityConfiguration;

/**
 * Brings users, roles and login (002_security) into the program: its services, and JPA over its
 * entities on the application's DataSource. Its tables come from the script
 * pl/dormezo/hyperon/common/security/sql/schema.sql (spring.sql.init.schema-locations).
 */
@Configuration
@Import(HyperonSecurityConfiguration.class)
public class HyperonRuntimeRestSecurityConfiguration {
}
