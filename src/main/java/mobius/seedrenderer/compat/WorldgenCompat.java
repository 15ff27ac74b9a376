package mobius.seedrenderer.compat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import mobius.seedrenderer.SeedRenderer;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.level.levelgen.SurfaceRules;

/**
 * Detects why this world cannot be painted faithfully, and records where SeedGen stands aside.
 *
 * <p>Everything the check needs is a registry or generator Minecraft already holds.
 */
public final class WorldgenCompat {

    private static final String VANILLA_NAMESPACE = "minecraft";

    /** How many foreign namespaces are named before the rest are only counted. */
    private static final int NAMESPACES_LISTED = 4;

    /** Why SeedGen is standing aside, per dimension. */
    private static final Map<ResourceKey<Level>, String> STAND_DOWN = new ConcurrentHashMap<>();

    private WorldgenCompat() {
    }

    /** The namespaces in this world's biome source the base game did not write. */
    public static List<String> unpaintableBiomeSources(final ChunkGenerator generator) {
        // This keeps first-seen order and drops duplicates.
        Set<String> namespaces = new LinkedHashSet<>();
        for (Holder<Biome> biome : generator.getBiomeSource().possibleBiomes()) {
            // Biomes held without a registry key are skipped.
            biome.unwrapKey()
                    .map(key -> key.identifier().getNamespace())
                    .filter(namespace -> !VANILLA_NAMESPACE.equals(namespace))
                    .ifPresent(namespaces::add);
        }
        return new ArrayList<>(namespaces);
    }

    /**
     * Why the shape read from this generator will not put the right blocks on the map, or an empty
     * list when it will.
     */
    public static List<String> unsupportedContent(final ChunkGenerator generator) {
        List<String> reasons = new ArrayList<>();
        List<String> biomes = unpaintableBiomeSources(generator);
        if (!biomes.isEmpty()) {
            reasons.add("biomes from " + describe(biomes));
        }
        List<String> blocks = moddedTerrainBlocks(generator);
        if (!blocks.isEmpty()) {
            reasons.add("terrain blocks from " + describe(blocks));
        }
        return reasons;
    }

    /** The modded blocks this generator's terrain is made of, by namespace. */
    private static List<String> moddedTerrainBlocks(final ChunkGenerator generator) {
        // The base, the sea and the surface rule name the blocks the generator puts down, by
        // registry name - which is all that needs comparing against the base game's namespace.
        Set<String> namespaces = new LinkedHashSet<>();
        if (generator instanceof NoiseBasedChunkGenerator noiseGenerator) {
            NoiseGeneratorSettings settings = noiseGenerator.generatorSettings().value();
            addIfModded(namespaces, settings.defaultBlock());
            addIfModded(namespaces, settings.defaultFluid());
            // The rule is encoded to JSON only to find the block names it holds. On an encoding
            // error the warning is logged, and any partial result is still scanned.
            SurfaceRules.RuleSource.CODEC.encodeStart(JsonOps.INSTANCE, settings.surfaceRule())
                    .resultOrPartial(problem -> SeedRenderer.LOGGER.warn(
                            "Could not read this world's surface rule: {}", problem))
                    .ifPresent(encoded -> collectBlockNames(encoded, namespaces));
            return new ArrayList<>(namespaces);
        }
        // Other generators report no modded blocks here.
        return new ArrayList<>(namespaces);
    }

    /** Collects the namespace of every block name in the serialised surface rule. */
    private static void collectBlockNames(final JsonElement node, final Set<String> namespaces) {
        if (node instanceof JsonObject object) {
            // Any object with a string "Name" is read as a block id. Names that do not parse are
            // skipped, and the scan still descends into children.
            JsonElement name = object.get("Name");
            if (name != null && name.isJsonPrimitive()) {
                Identifier id = Identifier.tryParse(name.getAsString());
                if (id != null && !VANILLA_NAMESPACE.equals(id.getNamespace())) {
                    namespaces.add(id.getNamespace());
                }
            }
            for (Map.Entry<String, JsonElement> child : object.entrySet()) {
                collectBlockNames(child.getValue(), namespaces);
            }
        } else if (node instanceof JsonArray array) {
            for (JsonElement child : array) {
                collectBlockNames(child, namespaces);
            }
        }
    }

    private static void addIfModded(final Set<String> namespaces, final BlockState state) {
        Identifier id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        // For example, a default block outside the minecraft namespace adds its namespace.
        if (!VANILLA_NAMESPACE.equals(id.getNamespace())) {
            namespaces.add(id.getNamespace());
        }
    }

    /** A one-line description of what this generator put the shape together from. */
    public static String describeGenerator(final ChunkGenerator generator) {
        StringBuilder out = new StringBuilder(generator.getClass().getSimpleName())
                .append(" / ").append(generator.getBiomeSource().getClass().getSimpleName())
                .append(", ").append(generator.getBiomeSource().possibleBiomes().size())
                .append(" biomes");
        if (generator instanceof NoiseBasedChunkGenerator noiseGenerator) {
            NoiseGeneratorSettings settings = noiseGenerator.generatorSettings().value();
            NoiseSettings noise = settings.noiseSettings();
            // For example, minY -64 with height 384 prints "y -64..320".
            out.append(", y ").append(noise.minY()).append("..")
                    .append(noise.minY() + noise.height())
                    .append(", sea level ").append(settings.seaLevel())
                    .append(", cell ").append(noise.getCellWidth()).append("x")
                    .append(noise.getCellHeight());
        }
        return out.toString();
    }

    /** Whether this world's density function registry carries anything under the namespace. */
    public static boolean worldgenNamespaceLoaded(final RegistryAccess access,
            final String namespace) {
        for (Identifier id : access.lookupOrThrow(Registries.DENSITY_FUNCTION).keySet()) {
            if (namespace.equals(id.getNamespace())) {
                return true;
            }
        }
        return false;
    }

    /** The namespaces named, with a count of the rest - for a line of chat or text on a map. */
    public static String describe(final List<String> namespaces) {
        // For example, six namespaces print the first four and "and 2 more"; an empty list gives
        // an empty string.
        if (namespaces.size() <= NAMESPACES_LISTED) {
            return String.join(", ", namespaces);
        }
        return String.join(", ", namespaces.subList(0, NAMESPACES_LISTED))
                + " and " + (namespaces.size() - NAMESPACES_LISTED) + " more";
    }

    /** Records, loudly, that SeedGen will not paint this world. */
    public static void standDown(final ResourceKey<Level> dimension, final String reason) {
        // put returns the earlier reason. The same reason again logs nothing, while a different
        // reason replaces it and is logged.
        if (reason.equals(STAND_DOWN.put(dimension, reason))) {
            return; // already standing down here, and already said so
        }
        SeedRenderer.LOGGER.info("SeedGen is standing aside in {}: {}", dimension.identifier(),
                reason);
    }

    /** SeedGen may work this dimension again. */
    public static void clearStandDown(final ResourceKey<Level> dimension) {
        STAND_DOWN.remove(dimension);
    }

    /** What SeedGen is currently standing down from, for whoever asks why. */
    public static List<String> standDownReasons() {
        // Identical reasons from different dimensions collapse into one entry, in the map's
        // iteration order.
        return new ArrayList<>(new LinkedHashSet<>(STAND_DOWN.values()));
    }
}
