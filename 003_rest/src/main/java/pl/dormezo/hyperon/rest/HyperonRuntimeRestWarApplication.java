/*
 * Runs the Hyperon runtime REST service as a Spring Boot application inside a servlet container,
 * with Liquibase, Spring Security, management security, LDAP health and the default error-page
 * auto-configuration switched off. When the container starts the WAR, configure names this class
 * as the configuration source, adds a properties initializer and hides the banner. As an MVC
 * configurer, the same class also moves every @RestController mapping under /api.
 */
package pl.dormezo.hyperon.rest;

import org.springframework.boot.Banner;
import org.springframework.boot.actuate.autoconfigure.ldap.LdapHealthContributorAutoConfiguration;
import org.springframework.boot.actuate.autoconfigure.security.servlet.ManagementWebSecurityAutoConfiguration;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.liquibase.LiquibaseAutoConfiguration;
import org.springframework.boot.autoconfigure.security.servlet.SecurityAutoConfiguration;
import org.springframework.boot.autoconfigure.web.servlet.error.ErrorMvcAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.web.servlet.support.SpringBootServletInitializer;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.method.HandlerTypePredicate;
import org.springframework.web.servlet.config.annotation.PathMatchConfigurer;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

import pl.dormezo.hyperon.rest.configuration.HyperonRuntimeRestPropertiesInitializer;

/**
 * A {@link HyperonRuntimeRestWarApplication} application
 * Extends SpringBootServletInitializer so the application can be deployed as a WAR file.
 */
@SpringBootApplication(
        exclude = {
                LiquibaseAutoConfiguration.class,
                SecurityAutoConfiguration.class,
                ManagementWebSecurityAutoConfiguration.class,
                LdapHealthContributorAutoConfiguration.class,
                ErrorMvcAutoConfiguration.class
        }
)
public class HyperonRuntimeRestWarApplication extends SpringBootServletInitializer implements WebMvcConfigurer {

    // The servlet container calls this instead of a main method, so what the builder holds here
    // decides which beans and initializers the deployed context gets.
    @Override
    protected SpringApplicationBuilder configure(SpringApplicationBuilder application) {
        // An ApplicationContextInitializer runs before the context refreshes, so whatever it
        // changes is in place before any bean is built.
        return application.sources(HyperonRuntimeRestWarApplication.class)
                .initializers(new ApplicationContextInitializer[]{new HyperonRuntimeRestPropertiesInitializer()}).bannerMode(Banner.Mode.OFF);
    }

    @Override
    public void configurePathMatch(PathMatchConfigurer configurer) {
        // Only handler types annotated @RestController get the prefix: a mapping of "/rules" on
        // such a controller answers at "/api/rules", while plain @Controller mappings keep their
        // paths.
        configurer.addPathPrefix("/api", HandlerTypePredicate.forAnnotation(RestController.class));
    }

}
