/*
 * Checks how DhMixinPlugin decides, mixin by mixin, whether to apply, and checks the
 * DhMixinCompatibility rules behind that decision. One test asks the plugin about every mixin in
 * seedrenderer.mixins.json. Others hide class-name prefixes from a class reader to show when the
 * plugin turns inert, and check which code sources count as a development environment. The inert
 * stand-down runs in a copy of this class loaded by ExampleHost.ModClassLoader, which applies
 * accessors as Mixin does. The nested sample mixins at the end give each kind of misfit its
 * expected message.
 */
package mobius.seedrenderer.mixin.dh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.seibel.distanthorizons.api.methods.events.abstractEvents.DhApiLevelLoadEvent;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiEventParam;
import com.seibel.distanthorizons.common.wrappers.world.ServerLevelWrapper;
import com.seibel.distanthorizons.core.api.internal.SharedApi;
import com.seibel.distanthorizons.coreapi.DependencyInjection.WorldGeneratorInjector;

import example.ExampleHost;

import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.security.CodeSource;
import java.security.cert.Certificate;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BiConsumer;

import mobius.seedrenderer.compat.DhMixinCompatibility;
import mobius.seedrenderer.dh.SeedWorldGenBinding;
import mobius.seedrenderer.dh.SeedWorldGenerator;
import mobius.seedrenderer.fabric.FabricPlatform;
import mobius.seedrenderer.platform.Services;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Each DH mixin is checked against the DH stand-in (2.4.5-b) before it applies. */
class DhMixinPluginTest {

    private static final String PACKAGE = "mobius.seedrenderer.mixin.dh";
    private static final String QUEUE = "com.seibel.distanthorizons.core.generation.WorldGenerationQueue";
    private static final String PROVIDER =
            "com.seibel.distanthorizons.core.file.fullDatafile.V2.GeneratedFullDataSourceProvider";
    /**
     * In the copy loaded by ExampleHost.ModClassLoader this is that loader, which inertStandDown
     * casts to BiConsumer to hand it a (target, mixin) pair.
     */
    private static final ClassLoader LOADER = DhMixinPluginTest.class.getClassLoader();

    @Test
    void pluginDecidesEveryMixinOfTheConfigAsMixinAsks() throws Exception {
        JsonObject config = JsonParser.parseReader(new InputStreamReader(
                LOADER.getResourceAsStream("seedrenderer.mixins.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        DhMixinPlugin plugin = new DhMixinPlugin();
        // The config's own package field goes to onLoad, as Mixin passes it to a config plugin.
        plugin.onLoad(config.get("package").getAsString());
        Map<String, Boolean> applied = new TreeMap<>();
        for (String side : List.of("mixins", "client")) {
            for (JsonElement mixin : config.getAsJsonArray(side)) {
                applied.put(mixin.getAsString(), plugin.shouldApplyMixin("", PACKAGE + "." + mixin.getAsString()));
            }
        }
        // One mixin is refused above, yet the plugin does not turn inert: a missing target alone
        // is not enough.
        assertFalse(DhMixinPlugin.INERT);
        // This DH predates the RenderDoc hook; every other target is as the mixins expect.
        assertEquals(Map.of("DevRenderDocSkipMixin", false, "DurableSaveMixin", true,
                "GeneratedFullDataSourceProviderMixin", true, "PositionsToRetrieveMixin", true,
                "RenderTaskBudgetMixin", true, "WorldGenerationQueueMixin", true,
                "WorldGeneratorInjectorAccessor", true), applied);
    }

    @Test
    void inertOnlyWhenDhIsThereButAnEssentialMixinDoesNotFit() {
        // Hiding only dataObjects while the rest of DH is readable makes the plugin inert;
        // inertStandDown ties this prefix to DurableSaveMixin's target.
        assertTrue(DhMixinPlugin.inert(hiding("com.seibel.distanthorizons.core.dataObjects."), PACKAGE));
        // With every DH class hidden, DH reads as absent, and then the plugin is not inert.
        assertFalse(DhMixinPlugin.inert(hiding("com.seibel.distanthorizons."), PACKAGE));
        // Hiding only the render classes does not make it inert either.
        assertFalse(DhMixinPlugin.inert(hiding("com.seibel.distanthorizons.core.render."), PACKAGE));
    }

    @Test
    void inertStandsAsideThroughTheAccessorAlone(@TempDir final Path dir) throws Throwable {
        // A game whose loader applies the accessors the plugin lets through, as Mixin does.
        final Method game = new ExampleHost.ModClassLoader(LOADER, false).loadClass(getClass().getName())
                .getMethod("inertStandDown", Path.class);
        // The copy's class is package-private and lives in another loader, hence another runtime
        // package, so reflection refuses the call without this.
        game.setAccessible(true);
        try {
            game.invoke(null, dir);
        } catch (InvocationTargetException failed) {
            // Rethrows the cause, so an assertion that fails inside the copy fails this test with
            // its own message.
            throw failed.getCause();
        }
    }

    /** With DurableSaveMixin's target missing, SeedGen's generator is unbound from a level it was bound to. */
    @SuppressWarnings("unchecked")
    public static void inertStandDown(final Path dir) {
        final DhMixinPlugin plugin = new DhMixinPlugin();
        plugin.onLoad(PACKAGE);
        // Stored in the static flag that the shouldApplyMixin calls below then see: a mixin that
        // applied before is now refused, while the accessor still passes.
        DhMixinPlugin.INERT = DhMixinPlugin.inert(hiding("com.seibel.distanthorizons.core.dataObjects."), PACKAGE);
        assertTrue(DhMixinPlugin.INERT);
        assertFalse(plugin.shouldApplyMixin(QUEUE, PACKAGE + ".WorldGenerationQueueMixin"));
        // Named, not loaded: the loader applies the accessor when it first defines the class.
        final String injector = "com.seibel.distanthorizons.coreapi.DependencyInjection.WorldGeneratorInjector";
        assertTrue(plugin.shouldApplyMixin(injector, PACKAGE + ".WorldGeneratorInjectorAccessor"));
        ((BiConsumer<String, String>) LOADER).accept(injector, PACKAGE + ".WorldGeneratorInjectorAccessor");

        System.setProperty("fabric.configDir", dir.toString());
        Services.install(new FabricPlatform());
        SharedApi.init();
        final ServerLevel level = new MinecraftServer(5L, true, "vanilla").overworld();
        final ServerLevelWrapper wrapper = ServerLevelWrapper.getWrapper(level);
        // A generator is bound first, so that the level-load handler has a binding to remove.
        WorldGeneratorInjector.INSTANCE.bind(wrapper, SeedWorldGenerator.createOrNull(wrapper, level));
        new SeedWorldGenBinding().onLevelLoad(new DhApiEventParam<>(new DhApiLevelLoadEvent.EventParam(wrapper)));
        assertNull(WorldGeneratorInjector.INSTANCE.get(wrapper));
    }

    @Test
    void onlyAPlainBuildDirectoryIsADevelopmentEnvironment(@TempDir final Path dir) throws Exception {
        assertTrue(DhMixinPlugin.developmentEnvironment(new CodeSource(dir.toUri().toURL(), (Certificate[]) null)));
        // Opening this URI with create=true makes mod.jar in the temporary directory as a zip file
        // system.
        URI jarFile = URI.create("jar:" + dir.resolve("mod.jar").toUri());
        try (FileSystem jar = FileSystems.newFileSystem(jarFile, Map.of("create", "true"))) {
            // A released mod's classes come from the root of its own file system, a directory too.
            URL root = jar.getPath("/").toUri().toURL();
            // Its root URL has the jar: scheme, so being a directory is not enough to count as a
            // development environment.
            assertFalse(DhMixinPlugin.developmentEnvironment(new CodeSource(root, (Certificate[]) null)));
        }
    }

    /**
     * Rules over a class reader that throws ClassNotFoundException for every name under prefix and
     * reads all other names through LOADER, with the plugin's own REQUIRES table.
     */
    private static DhMixinCompatibility hiding(final String prefix) {
        return new DhMixinCompatibility(name -> {
            if (name.startsWith(prefix)) {
                throw new ClassNotFoundException(name);
            }
            return DhMixinPlugin.readClass(LOADER, name);
        }, PACKAGE, DhMixinPlugin.REQUIRES);
    }

    /** The rules, with mixins written for DH 2.3 where 2.4 changed. */
    @Test
    void misfitsAreNamed() {
        String own = DhMixinPluginTest.class.getName() + "$";
        // The rules get this test's own requirement table: Partnered needs MissingTarget, and Fits
        // needs only itself.
        DhMixinCompatibility rules = new DhMixinCompatibility(name -> DhMixinPlugin.readClass(LOADER, name),
                PACKAGE, Map.of("DhMixinPluginTest$Partnered", List.of("DhMixinPluginTest$MissingTarget"),
                        "DhMixinPluginTest$Fits", List.of("DhMixinPluginTest$Fits")));
        // A @Mixin target that cannot be read is named by its simple name.
        assertEquals("this build has no RoughQueue", rules.problem(own + "MissingTarget"));
        assertEquals("GeneratedFullDataSourceProvider.canQueueRetrieval is not in this build",
                rules.problem(own + "MissingMethod"));
        assertEquals("GeneratedFullDataSourceProvider.getPositionsToRetrieve takes different arguments in this build",
                rules.problem(own + "BoxedPosition"));
        assertEquals("WorldGenerationQueue.isGeneratorBusy does not call PriorityTaskPicker$Executor.getQueueSize"
                + " in this build", rules.problem(own + "QueueSizeCall"));
        assertEquals("WorldGenerationQueue.isGeneratorBusy does not use the constant 3 in this build",
                rules.problem(own + "QueuedPerThread"));
        // Partnered's own target is readable, but it is refused because its required partner does
        // not fit.
        assertEquals("it only works together with DhMixinPluginTest$MissingTarget, which does not fit",
                rules.problem(own + "Partnered"));
        // null means no problem: Fits has a readable target and its only requirement is itself.
        assertNull(rules.problem(own + "Fits"));
    }

    /**
     * The nested classes are only read by the rules as class files; their bodies just carry the
     * signatures and annotations under test.
     */
    @Mixin(targets = "com.seibel.distanthorizons.core.generation.RoughQueue", remap = false)
    static class MissingTarget {
    }

    @Mixin(targets = QUEUE, remap = false)
    static class Partnered {
    }

    @Mixin(targets = QUEUE, remap = false)
    static class Fits {
    }

    @Mixin(targets = PROVIDER, remap = false)
    static class MissingMethod {
        @ModifyConstant(method = "canQueueRetrieval", constant = @Constant(intValue = 20), remap = false)
        private int bound(int original) {
            return original;
        }
    }

    @Mixin(targets = PROVIDER, remap = false)
    static class BoxedPosition {
        @Inject(method = "getPositionsToRetrieve", at = @At("HEAD"), remap = false)
        private void lookup(Long pos, CallbackInfoReturnable<Object> info) {
        }
    }

    @Mixin(targets = QUEUE, remap = false)
    static class QueueSizeCall {
        @Redirect(method = "isGeneratorBusy", at = @At(value = "INVOKE",
                target = "Lcom/seibel/distanthorizons/core/util/threading/PriorityTaskPicker$Executor;getQueueSize()I"),
                remap = false)
        private int queueSize(Object executor) {
            return 0;
        }
    }

    @Mixin(targets = QUEUE, remap = false)
    static class QueuedPerThread {
        @ModifyConstant(method = "isGeneratorBusy", constant = @Constant(intValue = 3), remap = false)
        private int perThread(int original) {
            return original;
        }
    }
}
