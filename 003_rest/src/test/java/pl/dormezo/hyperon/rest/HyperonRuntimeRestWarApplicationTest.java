/*
 * Starts the application through HyperonRuntimeRestWarApplication's own configure method on a
 * random port, then checks it over HTTP and through its beans. start adds server.port=0 before the
 * test's own properties, and get reads the real port back from the running web server. The tests
 * cover the health endpoint, users and domain profiles sharing the database, and the runtime
 * engine reading parameter, function and AI-model rows inserted with plain JDBC. They also cover a
 * settings file named by the config property, both when it exists and when it is missing. Each
 * started context is closed by try-with-resources.
 */
package pl.dormezo.hyperon.rest;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import io.oblevik.runtime.core.OblevikContext;
import io.oblevik.runtime.core.OblevikEngine;
import io.oblevik.runtime.provider.ai.OnnxModels;

import java.math.BigDecimal;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.web.context.WebServerApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

import pl.dormezo.hyperon.common.security.UserManagementService;
import pl.dormezo.hyperon.common.security.dto.SystemUser;
import pl.dormezo.hyperon.rest.configuration.HyperonRuntimeRestPropertiesInitializer;
import pl.dormezo.mpp.mp.api.dto.domain.DomainProfileDto;
import pl.dormezo.mpp.mp.service.domain.DomainProfileService;

/**
 * Starts the program the way a servlet container does, through its own {@code configure}, on an embedded Tomcat.
 */
class HyperonRuntimeRestWarApplicationTest {

    /**
     * JUnit gives each test a fresh temporary directory for its settings file.
     */
    @TempDir
    Path dir;

    /**
     * Port 0 lets the embedded server pick a free port; the properties passed in are added after
     * it.
     */
    private static ConfigurableApplicationContext start(String... properties) {
        return new HyperonRuntimeRestWarApplication().configure(new SpringApplicationBuilder())
                .properties("server.port=0").properties(properties).run();
    }

    /**
     * The port is read back because only 0 was asked for; the response body is read as a string.
     */
    private static HttpResponse<String> get(ConfigurableApplicationContext context, String path) throws Exception {
        int port = ((WebServerApplicationContext) context).getWebServer().getPort();
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void startsAndHealthAnswersUp() throws Exception {
        // No settings file is named here, so the war's own settings apply.
        try (ConfigurableApplicationContext context = start()) {
            HttpResponse<String> health = get(context, "/actuator/health");
            assertThat(health.statusCode()).isEqualTo(200);
            assertThat(health.body()).isEqualTo("{\"status\":\"UP\"}");

            UserManagementService users = context.getBean(UserManagementService.class);
            SystemUser user = new SystemUser();
            user.setLogin("operator");
            user.setPassword("secret");
            user.setEmail("operator@example.com");
            users.add(user, true);
            // A lookup with OPERATOR is expected to find the user stored as operator, with the id
            // that add set on the user object, and the stored password must match the plain
            // secret.
            assertThat(users.getUserByLoginWithIgnoreCase("OPERATOR")).get().satisfies(found -> {
                assertThat(found.getId()).isEqualTo(user.getId());
                assertThat(users.isPasswordMatching("secret", found)).isTrue();
            });

            DomainProfileService profiles = context.getBean(DomainProfileService.class);
            profiles.save(new DomainProfileDto("MOTOR", "Motor insurance"));
            assertThat(profiles.findByCode("MOTOR")).isEqualTo(new DomainProfileDto("MOTOR", "Motor insurance"));
        }
    }

    @Test
    void engineReadsRowsInsertedIntoTheApplicationsDatabase() throws Exception {
        // The settings file turns on AI-model parameters, which the demo.score check at the end
        // needs.
        Path settings = Files.writeString(dir.resolve("oblevik.properties"), "oblevik.runtime.ai-model.enabled=true\n");
        try (ConfigurableApplicationContext context = start(HyperonRuntimeRestPropertiesInitializer.CONFIG_PROPERTY + "=" + settings)) {
            JdbcTemplate db = new JdbcTemplate(context.getBean(DataSource.class));
            db.update("insert into parameter (id, name) values (1, 'demo.rate')");
            db.update("insert into parameterlevel (id, parameter_id_in, leveltype, orderno, code, type, property) values (1, 1, 'input', 1, 'product', 'string', 'product')");
            db.update("insert into parameterlevel (id, parameter_id_out, leveltype, orderno, code, type) values (2, 1, 'output', 1, 'rate', 'number')");
            // Two entries for one input level: CAR gives 1.5 and the wildcard * gives 2.0.
            db.update("insert into parameterentry (parameter_id, level1, level2) values (1, 'CAR', '1.5'), (1, '*', '2.0')");
            // Quotes are doubled for SQL, so the stored body reads oblevik.getNumber('demo.rate',
            // ctx) * amount.
            db.update("insert into functionimpl (id, type, args, body) values (1, 'groovy', 'ctx,amount', 'return oblevik.getNumber(''demo.rate'', ctx) * amount')");
            db.update("insert into hyp_function (id, name, type, implementation_id) values (1, 'demo.premium', 'groovy', 1)");
            OblevikEngine engine = context.getBean(OblevikEngine.class);
            OblevikContext ctx = new OblevikContext().set("product", "CAR");

            // Product CAR matches the CAR entry, so the rate is 1.5 rather than the wildcard's
            // 2.0.
            assertThat(engine.get("demo.rate", ctx).getBigDecimal("rate")).isEqualByComparingTo("1.5");
            // The function multiplies the rate by the amount: 1.5 * 100 = 150.
            assertThat(((Number) engine.call("demo.premium", ctx, new BigDecimal("100"))).doubleValue()).isEqualTo(150.0);

            // an AI-model parameter: score = 2 * age + 1
            db.update("insert into parameter (id, name, ai_model_source) values (2, 'demo.score', 1)");
            db.update("insert into parameterlevel (id, parameter_id_in, leveltype, orderno, code, type, property) values (3, 2, 'input', 1, 'age', 'integer', 'age')");
            db.update("insert into parameterlevel (id, parameter_id_out, leveltype, orderno, code, type) values (4, 2, 'output', 1, 'score', 'number')");
            // OnnxModels.linear is given weight 2 and bias 1 for the single age input.
            db.update("insert into aimodelsource (parameterid, filename, uploaddate, model) values (2, 'score.onnx', current_timestamp, ?)",
                    (Object) OnnxModels.linear(new float[] {2f}, 1f));
            // For age 20 the model gives 2 * 20 + 1 = 41.
            assertThat(engine.get("demo.score", new OblevikContext().set("age", 20)).getBigDecimal("score")).isEqualByComparingTo("41");
        }
    }

    @Test
    void settingsFileNamedByPropertyChangesTheRunningApplication() throws Exception {
        // The file moves the management base path, so health answers at /manage/health and the
        // default path is expected to give 404, which shows the file's values win over the war's
        // own settings.
        Path settings = Files.writeString(dir.resolve("oblevik.properties"), "management.endpoints.web.base-path=/manage\n");
        try (ConfigurableApplicationContext context = start(HyperonRuntimeRestPropertiesInitializer.CONFIG_PROPERTY + "=" + settings)) {
            assertThat(get(context, "/manage/health").body()).contains("\"status\":\"UP\"");
            assertThat(get(context, "/actuator/health").statusCode()).isEqualTo(404);
        }
    }

    @Test
    void missingSettingsFileStopsTheStart() {
        Path missing = dir.resolve("missing.properties");
        // start is expected to throw before any context is returned, so close is never reached;
        // the message must name the missing path.
        assertThatThrownBy(() -> start(HyperonRuntimeRestPropertiesInitializer.CONFIG_PROPERTY + "=" + missing).close())
                .isInstanceOf(IllegalStateException.class)
                .hasMessageContaining("does not exist").hasMessageContaining(missing.toString());
    }
}
