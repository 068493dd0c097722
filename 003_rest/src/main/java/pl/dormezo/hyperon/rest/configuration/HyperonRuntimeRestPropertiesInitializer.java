package pl.dormezo.hyperon.rest.configuration;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import lombok.extern.slf4j.Slf4j;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.support.ResourcePropertySource;

/**
 * Makes the deployed war configurable from outside: the settings file named by the system property
 * {@value #CONFIG_PROPERTY} (or the environment variable {@code OBLEVIK_CONFIG}) is added as the first
 * property source, so its values win over the war's own {@code application.properties}.
 * A named file that does not exist stops the start.
 */
@Slf4j
public class HyperonRuntimeRestPropertiesInitializer implements ApplicationContextInitializer<ConfigurableApplicationContext> {

    /** Names the settings file; the environment resolves it also from {@code OBLEVIK_CONFIG}. */
    public static final String CONFIG_PROPERTY = "oblevik.config";

    @Override
    public void initialize(ConfigurableApplicationContext context) {
        ConfigurableEnvironment environment = context.getEnvironment();
        String location = environment.getProperty(CONFIG_PROPERTY);
        if (location == null || location.isBlank()) {
            return;
        }
        Path file = Path.of(location.trim());
        if (!Files.isRegularFile(file)) {
            throw new IllegalStateException("Settings file named by " + CONFIG_PROPERTY + " does not exist: " + file.toAbsolutePath());
        }
        try {
            environment.getPropertySources().addFirst(new ResourcePropertySource(new FileSystemResource(file)));
        } catch (IOException e) {
            throw new UncheckedIOException("Settings file named by " + CONFIG_PROPERTY + " cannot be read: " + file.toAbsolutePath(), e);
        }
        log.info("Settings read from {}", file.toAbsolutePath());
    }
}
