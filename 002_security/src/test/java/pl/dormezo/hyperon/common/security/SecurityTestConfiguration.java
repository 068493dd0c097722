package pl.dormezo.hyperon.common.security;

import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.context.annotation.Import;

import pl.dormezo.hyperon.common.security.configuration.HyperonSecurityConfiguration;

/**
 * The module's configuration on Boot's embedded H2 database.
 */
@SpringBootConfiguration
@EnableAutoConfiguration
@Import(HyperonSecurityConfiguration.class)
public class SecurityTestConfiguration {
}
