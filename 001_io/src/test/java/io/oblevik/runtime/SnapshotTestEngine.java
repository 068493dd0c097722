package io.oblevik.runtime;

import io.oblevik.runtime.core.OblevikEngine;
import io.oblevik.runtime.core.OblevikEngineFactory;
import io.oblevik.runtime.core.datasource.snapshot.OblevikSnapshotDataSource;

import java.io.File;
import java.net.URISyntaxException;
import java.nio.file.Path;

/**
 * An engine built by {@link OblevikEngineFactory} over the test snapshot folder {@code snapshot/} of the test
 * resources. Close it to stop what the factory started.
 */
public final class SnapshotTestEngine implements AutoCloseable {

    private final OblevikEngineFactory factory;

    private final OblevikEngine engine;

    private SnapshotTestEngine(OblevikEngineFactory factory) {
        this.factory = factory;
        this.engine = factory.create();
    }

    public static SnapshotTestEngine create() {
        return new SnapshotTestEngine(new OblevikEngineFactory(new OblevikSnapshotDataSource(snapshotDir())));
    }

    /**
     * The absolute path of the snapshot folder (the snapshot readers need an absolute one).
     */
    public static File snapshotDir() {
        try {
            return Path.of(SnapshotTestEngine.class.getResource("/snapshot").toURI()).toFile().getAbsoluteFile();
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    public OblevikEngineFactory factory() {
        return factory;
    }

    public OblevikEngine engine() {
        return engine;
    }

    @Override
    public void close() {
        factory.destroy();
    }
}
