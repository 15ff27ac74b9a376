package mobius.seedrenderer.mixin.dh;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.CodeSource;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mobius.seedrenderer.compat.DhMixinCompatibility;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/**
 * The plugin of SeedGen's DH mixin config: each DH mixin is checked against the installed
 * Distant Horizons before it is applied, and one that does not fit is skipped with the reason.
 *
 * <p>It runs before the game's classes load, so it touches none of them, nor any loader's API.
 */
public final class DhMixinPlugin implements IMixinConfigPlugin {

    /**
     * True when Distant Horizons is installed but does not fit the mixins SeedGen cannot work
     * without. None of the DH mixins then apply but the {@link #STAND_DOWN} accessor, when it fits,
     * and SeedGen stands aside in every level.
     */
    public static volatile boolean INERT;

    /** Per mixin, the mixins it only works together with. */
    static final Map<String, List<String>> REQUIRES = Map.of(
            // More queued requests only pay off when more of them may be in progress at once.
            "GeneratedFullDataSourceProviderMixin", List.of("WorldGenerationQueueMixin"),
            // More terrain in progress means more uploads, which the render thread must keep up with.
            "WorldGenerationQueueMixin", List.of("RenderTaskBudgetMixin"));

    /**
     * Without these SeedGen cannot work: it could neither take its generator off a level nor keep
     * its approximations from replacing real terrain.
     */
    static final List<String> ESSENTIAL = List.of("WorldGeneratorInjectorAccessor", "DurableSaveMixin");

    /** The accessor SeedGen takes its generator off a level with, which standing aside needs. */
    private static final String STAND_DOWN = "WorldGeneratorInjectorAccessor";

    private static final String DEVELOPMENT_ONLY = "DevRenderDocSkipMixin";
    private static final String DH_API = "com.seibel.distanthorizons.api.DhApi";

    /** The same logger name as the mod's, without loading the mod's classes this early. */
    private static final Logger LOGGER = LoggerFactory.getLogger("SeedRenderer");

    private DhMixinCompatibility compatibility;

    @Override
    public void onLoad(final String mixinPackage) {
        ClassLoader loader = DhMixinPlugin.class.getClassLoader();
        this.compatibility = new DhMixinCompatibility(name -> readClass(loader, name), mixinPackage, REQUIRES);
        INERT = inert(this.compatibility, mixinPackage);
    }

    /** Whether DH is installed and one of the {@link #ESSENTIAL} mixins does not fit it. */
    static boolean inert(final DhMixinCompatibility compatibility, final String mixinPackage) {
        // Without DH there is nothing to be inert against; SeedGen warns and idles on its own.
        if (!compatibility.hasClass(DH_API)) {
            return false;
        }
        for (String mixin : ESSENTIAL) {
            String problem = compatibility.problem(mixinPackage + "." + mixin);
            if (problem != null) {
                LOGGER.warn("Seed Renderer cannot work with Distant Horizons {}: {} does not fit, because {}; "
                        + "it will stand aside", compatibility.distantHorizonsVersion(), mixin, problem);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean shouldApplyMixin(final String targetClassName, final String mixinClassName) {
        String mixin = mixinClassName.substring(mixinClassName.lastIndexOf('.') + 1);
        String problem;
        if (INERT && !STAND_DOWN.equals(mixin)) {
            problem = "Seed Renderer cannot work with this Distant Horizons, so it only stands aside";
        } else if (!this.compatibility.hasClass(DH_API)) {
            problem = "Distant Horizons is not installed";
        } else if (DEVELOPMENT_ONLY.equals(mixin)
                && !developmentEnvironment(DhMixinPlugin.class.getProtectionDomain().getCodeSource())) {
            problem = "it is only for development environments";
        } else {
            problem = this.compatibility.problem(mixinClassName);
        }
        if (problem == null) {
            return true;
        }
        LOGGER.warn("Seed Renderer skips {} for Distant Horizons {}: {}", mixin,
                this.compatibility.distantHorizonsVersion(), problem);
        return false;
    }

    /**
     * A mod under development runs from its build output directory, a released one from its jar.
     * Only a plain directory counts: the root of a jar's or a loader's own file system is a
     * directory too, and a development mixin wrongly skipped costs nothing, one wrongly applied
     * changes a released game.
     */
    static boolean developmentEnvironment(final CodeSource modClasses) {
        try {
            URI location = modClasses.getLocation().toURI();
            return "file".equals(location.getScheme()) && Files.isDirectory(Path.of(location));
        } catch (Exception | LinkageError notAFile) {
            // No code source, or one that is no plain file path: a loader's packaged mod.
            return false;
        }
    }

    /** Reads a class file through the loader without loading the class. */
    static ClassNode readClass(final ClassLoader loader, final String className) throws IOException {
        try (InputStream in = loader.getResourceAsStream(className.replace('.', '/') + ".class")) {
            if (in == null) {
                throw new IOException("no class file for " + className);
            }
            ClassNode node = new ClassNode();
            // Method bodies are kept: the checks look for calls and constants in them.
            new ClassReader(in).accept(node, 0);
            return node;
        }
    }

    @Override
    public String getRefMapperConfig() {
        return null;
    }

    @Override
    public void acceptTargets(final Set<String> myTargets, final Set<String> otherTargets) {
        // The targets are DH's classes; there is nothing to add or take away.
    }

    @Override
    public List<String> getMixins() {
        // Every mixin is listed in the config file.
        return null;
    }

    @Override
    public void preApply(final String targetClassName, final ClassNode targetClass, final String mixinClassName,
            final IMixinInfo mixinInfo) {
        // Nothing to prepare; the checks ran in shouldApplyMixin.
    }

    @Override
    public void postApply(final String targetClassName, final ClassNode targetClass, final String mixinClassName,
            final IMixinInfo mixinInfo) {
        // Nothing to finish.
    }
}
