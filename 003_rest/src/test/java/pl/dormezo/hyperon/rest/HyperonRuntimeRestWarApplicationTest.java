package pl.dormezo.hyperon.rest;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.web.context.WebServerApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;

import pl.dormezo.hyperon.rest.configuration.HyperonRuntimeRestPropertiesInitializer;

/**
 * Starts the program the way a servlet container does, through its own {@code configure}, on an embedded Tomcat.
 */
class HyperonRuntimeRestWarApplicationTest {

    @TempDir
    Path dir;

    private static ConfigurableApplicationContext start(String... properties) {
        return new HyperonRuntimeRestWarApplication().configure(new SpringApplicationBuilder())
                .properties("server.port=0").properties(properties).run();
    }

    private static HttpResponse<String> get(ConfigurableApplicationContext context, String path) throws Exception {
        int port = ((WebServerApplicationContext) context).getWebServer().getPort();
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void startsAndHealthAnswersUp() throws Exception {
        try (ConfigurableApplicationContext context = start()) {
            HttpResponse<String> health = get(context, "/actuator/health");
            assertThat(health.statusCode()).isEqualTo(200);
            assertThat(health.body()).isEqualTo("{\"status\":\"UP\"}");
        }
    }

    @Test
    void settingsFileNamedByPropertyChangesTheRunningApplication() throws Exception {
        Path settings = Files.writeString(dir.resolve("oblevik.properties"), "management.endpoints.web.base-path=/manage\n");
        try (ConfigurableApplicationContext context = start(HyperonRuntimeRestPropertiesInitializer.CONFIG_PROPERTY + "=" + settings)) {
            assertThat(get(context, "/manage/health").body()).contains("\"status\":\"UP\"");
            assertThat(get(context, "/actuator/health").statusCode()).isEqualTo(404);
        }
    }

    @Test
    void missingSettingsFileStopsTheStart() {
        Path missing = dir.resolve("missing.properties");
        assertThatThrownBy(() -> start(HyperonRuntimeRestPropertiesInitializer.CONFIG_PROPERTY + "=" + missing).close())
                .isInstanceOf(IllegalStateException.class)
                .hasMessageContaining("does not exist").hasMessageContaining(missing.toString());
    }
}
