/*
 * Calls SeedGenConfig's private loader directly, through reflection, against the file the class
 * has already fixed, because get() loads only once. The cases cover three kinds of file. A missing
 * file is written out with defaults. A partial file keeps its entries and has its gaps filled. A
 * malformed file yields defaults and a warning on standard error and is left as it was. All cases
 * share that one file, so each first writes or deletes it and none depends on the order the tests
 * run in.
 */
package mobius.seedrenderer.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;

import mobius.seedrenderer.fabric.FabricPlatform;
import mobius.seedrenderer.platform.Services;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The config file config/seedgen.json is written, kept, filled and survives a malformed file. */
class SeedGenConfigTest {

    @TempDir
    static Path dir;
    private static Path file;
    private static Method load;

    @BeforeAll
    static void pointConfigAtTempDir() throws Exception {
        System.setProperty("fabric.configDir", dir.toString());
        Services.install(new FabricPlatform());
        // The file is fixed when SeedGenConfig is first touched, perhaps by an earlier test: use it.
        Field field = SeedGenConfig.class.getDeclaredField("FILE");
        field.setAccessible(true);
        file = (Path) field.get(null);
        // get() loads once per JVM; each case here needs the loader itself.
        load = SeedGenConfig.class.getDeclaredMethod("load");
        load.setAccessible(true);
    }

    /**
     * Each call parses the file afresh. A failure inside the loader arrives wrapped in
     * InvocationTargetException.
     */
    private static SeedGenConfig load() throws Exception {
        return (SeedGenConfig) load.invoke(null);
    }

    @Test
    void missingFileIsWrittenWithDefaults() throws Exception {
        Files.deleteIfExists(file);
        SeedGenConfig config = load();
        assertTrue(Files.exists(file));
        // The defaults as summary prints them: enabled, trees and water features on, structures
        // off, extended distance 0, throughput AGGRESSIVE.
        assertEquals("enabled=true structures=false trees=true waterFeatures=true distantTerrain=AUTO"
                + " extendedDistance=0 throughput=AGGRESSIVE", config.summary());
        assertTrue(Files.readString(file).contains("\"throughput\": \"AGGRESSIVE\""));
    }

    @Test
    void editsAreKeptAndGapsFilled() throws Exception {
        Files.createDirectories(file.getParent());
        // The written file mixes kept and bad entries. Per the summary below, trees false and 8192
        // are kept, a null distantTerrain becomes AUTO, the unknown throughput TURBO becomes
        // BALANCED, and an unknown key is dropped.
        Files.writeString(file, "{\"trees\": false, \"extendedDistanceChunks\": 8192, \"distantTerrain\": null,"
                + " \"throughput\": \"TURBO\", \"unknownEntry\": 3}");
        SeedGenConfig config = load();
        assertEquals("enabled=true structures=false trees=false waterFeatures=true distantTerrain=AUTO"
                + " extendedDistance=8192 throughput=BALANCED", config.summary());
        config.save();
        String saved = Files.readString(file);
        assertTrue(saved.contains("\"trees\": false") && saved.contains("\"waterFeatures\": true"));
        // The save writes entries the file never had, such as waterFeatures, and leaves out the
        // unknown key.
        assertFalse(saved.contains("unknownEntry"));
    }

    @Test
    void malformedFileGivesDefaultsAndAWarning() throws Exception {
        Files.createDirectories(file.getParent());
        Files.writeString(file, "{ \"trees\": fa");
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // The loader's warning goes to standard error, which is captured here and restored in the
        // finally.
        System.setErr(new PrintStream(log, true));
        SeedGenConfig config;
        try {
            config = load();
        } finally {
            System.setErr(err);
        }
        assertTrue(config.trees);
        assertEquals(SeedGenConfig.Throughput.AGGRESSIVE, config.throughput);
        assertTrue(log.toString().contains("falling back to defaults"), log.toString());
        // The malformed text stays on disk exactly as written; the defaults are not saved over it.
        assertEquals("{ \"trees\": fa", Files.readString(file));
    }
}
