package mobius.seedrenderer.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import mobius.seedrenderer.SeedRenderer;
import mobius.seedrenderer.platform.Services;

/**
 * Everything the player can change about SeedGen, persisted as JSON.
 *
 * <p>Read it as {@link SeedGenConfig#get()}, change anything, call {@link #save()}. The settings
 * screen, {@code mobius.seedrenderer.config.SeedGenConfigScreen}, edits the live object.
 */
public final class SeedGenConfig {
    /** The furthest Distant Horizons renders on its own, in chunks. */
    public static final int DH_MAX_RENDER_DISTANCE = 4096;

    /** How much detail far-away terrain is built with. */
    public enum DistantTerrain {
        /** Fast when the player's version of Distant Horizons rebuilds terrain as it approaches,
         * full detail otherwise. */
        AUTO,
        /** Rough terrain that gets more detailed as the player moves towards it. */
        FAST,
        /** Every block, everywhere. */
        FULL
    }

    /** How hard SeedGen pushes Distant Horizons' internal limits. */
    public enum Throughput {
        /**
         * Each constant is a set of multipliers and a priority, passed on under the field names;
         * no field is smaller in a higher constant than in a lower one.
         */
        CONSERVATIVE(1, 1, 2, 1),
        BALANCED(1, 2, 4, 4),
        AGGRESSIVE(4, 4, 8, 8);

        public final int queueScale;
        public final int inFlightScale;
        public final int renderBudgetScale;
        public final int renderPriority;

        Throughput(final int queueScale, final int inFlightScale, final int renderBudgetScale, final int renderPriority) {
            this.queueScale = queueScale;
            this.inFlightScale = inFlightScale;
            this.renderBudgetScale = renderBudgetScale;
            this.renderPriority = renderPriority;
        }
    }

    /** The distances, in chunks, the extended render distance can be set to. */
    public static final int[] EXTENDED_DISTANCE_STEPS = {
        6144, 8192, 12288, 16384, 24576, 32768, 49152, 65536, 98304, 131072
    };
    /** The furthest extended distance, in chunks. */
    public static final int EXTENDED_DISTANCE_MAX = EXTENDED_DISTANCE_STEPS[EXTENDED_DISTANCE_STEPS.length - 1];

    /**
     * These defaults are what new SeedGenConfig() gives, and Gson starts from that constructor, so
     * entries missing from the file keep these values.
     */
    public boolean enabled = true;
    public boolean structures = false;
    public boolean trees = true;
    public boolean waterFeatures = true;
    public DistantTerrain distantTerrain = DistantTerrain.AUTO;
    public int extendedDistanceChunks = 0;
    public Throughput throughput = Throughput.AGGRESSIVE;

    /** Kept in the loader's config directory. */
    private static final Path FILE = Services.platform().configDir().resolve("seedgen.json");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Volatile so the double-checked read in get() never sees a half-built instance.
     */
    private static volatile SeedGenConfig instance;

    /**
     * @return the configuration, loaded from disk the first time anything asks for it.
     */
    public static SeedGenConfig get() {
        // The fast path reads the volatile field once; the second check under the lock stops two
        // threads from both loading.
        SeedGenConfig result = instance;
        if (result == null) {
            synchronized (SeedGenConfig.class) {
                result = instance;
                if (result == null) {
                    result = load();
                    instance = result;
                }
            }
        }
        return result;
    }

    /**
     * @return the world-generation switches, as one value to hand around.
     */
    public Settings settings() {
        // Copies the three booleans, so later edits to this config do not change the returned
        // value.
        return new Settings(this.structures, this.trees, this.waterFeatures);
    }

    /**
     * Values not past Distant Horizons' own limit count as off; larger ones are capped at
     * {@link #EXTENDED_DISTANCE_MAX}.
     *
     * @return how far out extended generation reaches, 0 when it is off.
     */
    public int extendedDistance() {
        // For example 4096 gives 0, 5000 stays 5000 because values between steps are not snapped
        // here, and 200000 gives 131072.
        return this.extendedDistanceChunks > DH_MAX_RENDER_DISTANCE
            ? Math.min(this.extendedDistanceChunks, EXTENDED_DISTANCE_MAX) : 0;
    }

    /* Persistence */

    private static SeedGenConfig load() {
        // A missing file is written out with defaults so the player has one to edit; the
        // empty-file and unreadable-file branches below write nothing.
        if (!Files.exists(FILE)) {
            final SeedGenConfig fresh = new SeedGenConfig();
            fresh.save();
            return fresh;
        }
        try (Reader reader = Files.newBufferedReader(FILE, StandardCharsets.UTF_8)) {
            final SeedGenConfig loaded = GSON.fromJson(reader, SeedGenConfig.class);
            if (loaded == null) {
                return new SeedGenConfig(); //An empty file parses to null
            }
            // Explicit nulls in the JSON, and enum names Gson does not recognise, arrive here as
            // null fields.
            loaded.fillGaps();
            return loaded;
        } catch (IOException | RuntimeException exception) {
            // Malformed JSON surfaces as a Gson RuntimeException; the file stays as it is until
            // the next save() overwrites it.
            SeedRenderer.LOGGER.warn("Could not read {}, falling back to defaults", FILE, exception);
            return new SeedGenConfig();
        }
    }

    /** Gives entries the file left null a default. */
    private void fillGaps() {
        if (this.distantTerrain == null) {
            this.distantTerrain = DistantTerrain.AUTO;
        }
        if (this.throughput == null) {
            // A null throughput becomes BALANCED, while a fresh config starts at AGGRESSIVE.
            this.throughput = Throughput.BALANCED;
        }
    }

    /** Best effort, a failed write is only logged. */
    public void save() {
        try {
            // Creates the config directory if absent; the writer then creates or truncates the
            // file.
            Files.createDirectories(FILE.getParent());
            try (Writer writer = Files.newBufferedWriter(FILE, StandardCharsets.UTF_8)) {
                GSON.toJson(this, writer);
            }
        } catch (IOException | RuntimeException exception) {
            SeedRenderer.LOGGER.warn("Could not write {}", FILE, exception);
        }
    }

    /**
     * The world-generation switches, taken from {@linkplain #settings() the live configuration}.
     *
     * @param structures whether structures are generated.
     * @param trees whether trees are generated.
     * @param waterFeatures kelp, sea ice, and icebergs.
     */
    public record Settings(boolean structures, boolean trees, boolean waterFeatures) {
    }

    /** @return a one-line summary of the settings. */
    public String summary() {
        // Reports the effective extended distance, not the raw stored value.
        return "enabled=" + this.enabled
            + " structures=" + this.structures
            + " trees=" + this.trees
            + " waterFeatures=" + this.waterFeatures
            + " distantTerrain=" + this.distantTerrain
            + " extendedDistance=" + extendedDistance()
            + " throughput=" + this.throughput;
    }
}
