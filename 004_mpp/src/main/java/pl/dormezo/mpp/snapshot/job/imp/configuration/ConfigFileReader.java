/*
 * Deserializes a snapshot's config.json from a path into RootConfigModel with Jackson.
 */
package pl.dormezo.mpp.snapshot.job.imp.configuration;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.springframework.stereotype.Component;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import pl.dormezo.mpp.snapshot.job.exp.configuration.RootConfigModel;

/**
 * Reads a snapshot's config.json; properties it does not know are skipped.
 */
@Component
public class ConfigFileReader {

    /**
     * One mapper is shared by all calls. Keys absent from the file leave their fields at null or
     * false.
     */
    private final ObjectMapper mapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public RootConfigModel readConfigFile(Path path) throws IOException {
        // The stream is closed even when parsing fails. Jackson's parse errors are IOExceptions
        // and propagate to the caller.
        try (InputStream in = Files.newInputStream(path)) {
            return mapper.readValue(in, RootConfigModel.class);
        }
    }
}
