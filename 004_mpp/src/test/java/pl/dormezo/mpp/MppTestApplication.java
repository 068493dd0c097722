package pl.dormezo.mpp;

import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.context.annotation.Import;

import pl.dormezo.mpp.configuration.MppConfiguration;

/**
 * 004_mpp's own configuration on the auto-configured in-memory H2 database.
 */
@SpringBootConfiguration
@EnableAutoConfiguration
@Import(MppConfiguration.class)
public class MppTestApplication {
}
