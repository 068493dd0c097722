/*
 * Builds a snapshot tree @profiles/DEMO/@regions/MOTOR with two empty .ver files and a schedule
 * CSV. It then checks that SnapshotVersionsReader yields one version per file and one schedule row
 * per CSV line, each tied to that profile and region.
 */
package io.oblevik.runtime.core.datasource.snapshot.version;

import io.oblevik.runtime.core.datasource.snapshot.reader.SnapshotDirReader;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

class SnapshotVersionsReaderTest {

    @TempDir
    Path snapshot;

    @Test
    void readsVersionFilesAndScheduleRowsOfEachRegion() throws Exception {
        // The directory names supply profile DEMO and region MOTOR; the file names 1.ver and 2.ver
        // supply versions "1" and "2".
        Path region = Files.createDirectories(snapshot.resolve("@profiles/DEMO/@regions/MOTOR"));
        Files.createDirectories(region.resolve("@versions"));
        Files.writeString(region.resolve("@versions/1.ver"), "");
        Files.writeString(region.resolve("@versions/2.ver"), "");
        // Rows are semicolon-separated. A date without a time reads as midnight, and an empty
        // validTo gives null. notes.csv is not named schedule_MOTOR.csv, so its row 9 must not
        // appear.
        Files.writeString(region.resolve("schedule_MOTOR.csv"),
                "number;validFrom;validTo\n1;2024-01-01;2024-12-31 23:59:59\n2;2025-01-01 00:00:00;\n");
        Files.writeString(region.resolve("notes.csv"), "number\n9\n");

        SnapshotVersionsReader reader = new SnapshotVersionsReader(snapshot.toFile(), new SnapshotDirReader());

        assertThat(reader.getVersions())
                .extracting(VersionMeta::profile, VersionMeta::region, VersionMeta::version)
                .containsExactlyInAnyOrder(tuple("DEMO", "MOTOR", "1"), tuple("DEMO", "MOTOR", "2"));
        // The expected dates are parsed with this pattern in the JVM's default time zone.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        assertThat(reader.getSchedule())
                .extracting(ScheduleDetails::region, ScheduleDetails::version, ScheduleDetails::validFrom, ScheduleDetails::validTo)
                .containsExactly(
                        tuple("MOTOR", "1", f.parse("2024-01-01 00:00:00"), f.parse("2024-12-31 23:59:59")),
                        tuple("MOTOR", "2", f.parse("2025-01-01 00:00:00"), null));
    }
}
