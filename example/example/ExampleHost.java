// The example host: plays the part of Minecraft, the mod loader and Distant Horizons around the mod,
// on top of the stand-ins in stubs/. It only does what the host does; all behaviour is the mod's.
package example;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.jar.Manifest;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.fml.loading.FMLEnvironment;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;

/**
 * Starts the mod the way Fabric or Forge would, starts a server for a seed, loads dimensions,
 * fires Distant Horizons' level load and asks the generator DH then holds for LOD sections, joins a
 * player, types a command, and on the client opens DH's settings screen. Run with {@code --help}.
 */
public final class ExampleHost {

    /**
     * Printed instead of running whenever parse meets an argument it does not know, so "--help"
     * (not a case in parse) reaches it the same way as a mistyped option.
     */
    private static final String USAGE = String.join("\n",
            "options:",
            "  --loader fabric|forge      how the mod is started (default fabric)",
            "  --seed N                   world seed (default 1)",
            "  --dedicated                a dedicated server (default: a hosted world)",
            "  --world KIND               vanilla | foreign-biome | foreign-block | flat | unreadable (default vanilla)",
            "  --config DIR               the loader's config directory (default run/config)",
            "  --no-dh                    Distant Horizons is not installed",
            "  --dh-refuses               DH's render distance cannot be set through its API",
            "  --dim NAME                 overworld | the_nether | the_end | othermod:caverns (repeatable)",
            "  --at X,Z                   block position of the first section (default 0,0)",
            "  --detail D                 data detail level: each column covers 2^D blocks (default 0)",
            "  --count N                  sections in a row eastwards (default 1)",
            "  --quiet                    generate without printing the sections",
            "  --join NAME                a player joins (and is greeted)",
            "  --command TEXT             the player types TEXT, e.g. /seedrenderer",
            "  --client                   the client: GL context, ticks, DH's settings screen",
            "  --press LABEL              press the button whose label starts with LABEL (repeatable)",
            "  --slider F                 drag the SeedGen screen's slider to F (0..1)",
            "  --escape                   close the SeedGen screen with Escape instead of Done",
            "  --ticks N                  client ticks (default 3)",
            "  --reload                   DH loads the dimensions again at the end, as a new world load does",
            "  --unload                   unload the world at the end (DH's world unload event)");

    /**
     * GLFW's key code for Escape; runClient passes it to keyPressed with zero scan code and no
     * modifiers.
     */
    private static final int GLFW_KEY_ESCAPE = 256;

    /**
     * Dimension names in the order given by --dim; parse adds "overworld" when none was given, so
     * start always has at least one level to load.
     */
    private final List<String> dims = new ArrayList<>();
    /**
     * Button labels from --press, pressed in this order on whatever screen is current after the
     * SeedGen screen opens.
     */
    private final List<String> presses = new ArrayList<>();
    /**
     * Each field from here on holds one option's value as parse sets it; the initial values are
     * the defaults USAGE lists. Any loader other than "fabric" counts as Forge in isFabric.
     */
    private String loader = "fabric";
    private long seed = 1;
    private boolean dedicated;
    private String world = "vanilla";
    private boolean dhPresent = true;
    private boolean dhRefuses;
    private int atX;
    private int atZ;
    private int detail;
    private int count = 1;
    private boolean quiet;
    /**
     * Null means no player joins; command is only typed when a player has joined.
     */
    private String player;
    private String command;
    private boolean client;
    /**
     * Boxed so that null can mean --slider was not given, leaving the slider untouched.
     */
    private Double slider;
    private boolean escape;
    private int ticks = 3;
    private boolean reload;
    private boolean unload;

    private ExampleHost() {
    }

    /** Re-runs itself in a class loader that, like a mod loader, decides which mods are there. */
    public static void main(final String[] args) throws Exception {
        // Read from the raw arguments because the class loader must exist before run, and with it
        // parse, is reached.
        boolean hideDh = List.of(args).contains("--no-dh");
        // The loader's parent is the platform loader, so ExampleHost is defined a second time
        // inside it, with static state separate from the copy running main.
        ClassLoader mods = new ModClassLoader(ExampleHost.class.getClassLoader(), hideDh);
        // Code that loads through the thread's context loader then sees the same classes, and the
        // same hidden DH, as the mod.
        Thread.currentThread().setContextClassLoader(mods);
        // Looked up by name through the new loader; calling run directly would run the application
        // loader's copy of the class instead. Exceptions from run arrive wrapped by invoke.
        Method run = mods.loadClass(ExampleHost.class.getName()).getMethod("run", String[].class);
        run.invoke(null, (Object) args);
    }

    /** The host's run, inside the mod class loader. */
    public static void run(final String[] args) throws Exception {
        ExampleHost host = new ExampleHost();
        // A false result means nothing has been started yet, so returning here leaves no loader or
        // server state behind.
        if (!host.parse(args)) {
            System.out.println(USAGE);
            return;
        }
        host.start();
    }

    /**
     * Each option with a value takes the next argument through ++i; a value missing at the end
     * throws ArrayIndexOutOfBoundsException, and a malformed number throws NumberFormatException.
     * The config directory is kept local since it only leaves as system properties.
     */
    private boolean parse(final String[] args) {
        String configDir = "run/config";
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            switch (arg) {
                case "--loader" -> loader = args[++i];
                case "--seed" -> seed = Long.parseLong(args[++i]);
                case "--dedicated" -> dedicated = true;
                case "--world" -> world = args[++i];
                case "--config" -> configDir = args[++i];
                case "--no-dh" -> dhPresent = false;
                case "--dh-refuses" -> dhRefuses = true;
                case "--dim" -> dims.add(args[++i]);
                case "--at" -> {
                    // "32,-16" gives atX 32 and atZ -16, spaces around each part allowed by trim;
                    // without a comma xz[1] throws.
                    String[] xz = args[++i].split(",");
                    atX = Integer.parseInt(xz[0].trim());
                    atZ = Integer.parseInt(xz[1].trim());
                }
                case "--detail" -> detail = Integer.parseInt(args[++i]);
                case "--count" -> count = Integer.parseInt(args[++i]);
                case "--quiet" -> quiet = true;
                case "--join" -> player = args[++i];
                case "--command" -> command = args[++i];
                case "--client" -> client = true;
                case "--press" -> presses.add(args[++i]);
                case "--slider" -> slider = Double.parseDouble(args[++i]);
                case "--escape" -> escape = true;
                case "--ticks" -> ticks = Integer.parseInt(args[++i]);
                case "--reload" -> reload = true;
                case "--unload" -> unload = true;
                default -> {
                    return false;
                }
            }
        }
        if (dims.isEmpty()) {
            dims.add("overworld");
        }
        // Both loaders name their config directory; the mod asks the one it runs on.
        System.setProperty("fabric.configDir", configDir);
        System.setProperty("forge.configDir", configDir);
        return true;
    }

    private void start() throws Exception {
        // Mixin reads the mod's config and asks its plugin about each mixin before any mod code runs.
        applyMixinConfig();
        // DH's configs and thread pools are set up before the mod's entrypoints run.
        if (dhPresent) {
            DistantHorizons.start(dhRefuses);
        }
        if (client) {
            // The window is opened before the Minecraft instance is built; on a server-only run
            // minecraft stays null and runClient is never called.
            Gpu.openWindow();
        }
        Minecraft minecraft = client ? new Minecraft(854, 480) : null;
        // The mod starts after the accessor mixins are registered and before the server exists, as
        // on a real loader.
        startMod();

        MinecraftServer server = new MinecraftServer(seed, dedicated, world);
        Commands commands = new Commands();
        // Commands reach the mod by each loader's own route: Fabric's callback also learns whether
        // the server is dedicated or integrated, while Forge's event carries only the dispatcher.
        if (isFabric()) {
            CommandRegistrationCallback.EVENT.invoker().register(commands.getDispatcher(),
                    new CommandBuildContext(server.registryAccess()),
                    dedicated ? Commands.CommandSelection.DEDICATED : Commands.CommandSelection.INTEGRATED);
        } else {
            MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher()));
        }
        List<ServerLevel> levels = new ArrayList<>();
        // Levels are resolved in --dim order and DH's level load fires for each one as it is
        // obtained, so every load happens before the server-started event.
        for (String dim : dims) {
            ServerLevel level = server.getLevel(ResourceKey.create(Registries.DIMENSION, Identifier.parse(dim)));
            levels.add(level);
            if (dhPresent) {
                DistantHorizons.loadLevel(level);
            }
        }
        // Fired only once every requested level exists, so the mod's handler can reach all of
        // them.
        if (isFabric()) {
            ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
        } else {
            MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(server));
        }
        // The mod's start-up handlers can halt the server; then no sections are generated and no
        // player, client, reload or unload step runs.
        if (server.isHalted()) {
            System.out.println("[host] the server halted");
            return;
        }
        // Every level gets the same block position, detail and count; printing is turned off by
        // --quiet.
        if (dhPresent) {
            for (ServerLevel level : levels) {
                DistantHorizons.generate(level, atX, atZ, detail, count, !quiet);
            }
        }
        if (player != null) {
            joinAndType(server, commands);
        }
        if (client) {
            runClient(minecraft);
        }
        // The same ServerLevel objects are loaded again, which fires DH's level load a second time
        // for each.
        if (reload && dhPresent) {
            for (ServerLevel level : levels) {
                DistantHorizons.loadLevel(level);
            }
        }
        if (unload && dhPresent) {
            DistantHorizons.unloadWorld();
        }
        // Last of all, after generate has waited on every request, so shutting the world-gen
        // executor down cannot cut short a section still in progress.
        if (dhPresent) {
            DistantHorizons.stop();
        }
    }

    private boolean isFabric() {
        return "fabric".equals(loader);
    }

    /** Starts the mod: Fabric's entrypoints from fabric.mod.json, or Forge's {@code @Mod} class. */
    private void startMod() throws Exception {
        // Every "main" entrypoint is constructed and initialised in the order listed in
        // fabric.mod.json, then the "client" ones only when this run is a client.
        if (isFabric()) {
            JsonObject entrypoints = readJson("fabric.mod.json").getAsJsonObject("entrypoints");
            for (JsonElement main : entrypoints.getAsJsonArray("main")) {
                ((ModInitializer) newInstance(main.getAsString())).onInitialize();
            }
            if (client) {
                for (JsonElement entry : entrypoints.getAsJsonArray("client")) {
                    ((ClientModInitializer) newInstance(entry.getAsString())).onInitializeClient();
                }
            }
        } else {
            // Set before the mod class is constructed, so its constructor sees which side it runs
            // on.
            FMLEnvironment.dist = client ? Dist.CLIENT : Dist.DEDICATED_SERVER;
            // Forge finds the class by its @Mod annotation and constructs it.
            newInstance("mobius.seedrenderer.forge.SeedGenForge");
        }
    }

    private void joinAndType(final MinecraftServer server, final Commands commands) {
        // The player is always placed in the overworld, whatever dimensions were requested.
        ServerPlayer joined = new ServerPlayer(server.overworld(), player);
        System.out.println("[host] " + player + " joined");
        if (isFabric()) {
            ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(new ServerGamePacketListenerImpl(joined), null, server);
        } else {
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(joined));
        }
        // Typed after the join handlers have run, through performPrefixedCommand, so text given
        // with its leading slash is accepted.
        if (command != null) {
            System.out.println("[host] " + player + " types " + command);
            commands.performPrefixedCommand(new CommandSourceStack(joined), command);
        }
    }

    /** Ticks the client, then opens DH's settings screen and works the SeedGen screen. */
    private void runClient(final Minecraft minecraft) {
        // Ticks run before any screen is open, so tick handlers see the client with no screen.
        for (int i = 0; i < ticks; i++) {
            tick();
        }
        if (!dhPresent) {
            // The SeedGen screen opens from DH's settings screen, which is not there without DH.
            System.out.println("[host] no DH settings screen without Distant Horizons");
            return;
        }
        // DH's settings screen is built with a null parent and made the current screen.
        Screen dhScreen = DistantHorizons.configScreen();
        minecraft.setScreen(dhScreen);
        // A resize rebuilds the screen's widgets, which must not duplicate the mod's button.
        minecraft.resizeDisplay(1280, 720);
        System.out.println("[host] DH settings screen: " + labels(minecraft.screen));
        // The press is expected to replace minecraft.screen, so the rendering, presses and slider
        // below act on whatever screen it opened.
        pressButton(minecraft, "SeedGen");
        // A single frame is drawn into the extractor, and what it recorded is printed.
        GuiGraphicsExtractor frame = new GuiGraphicsExtractor();
        minecraft.screen.extractRenderState(frame, 0, 0, 0f);
        System.out.println("[host] SeedGen screen draws " + frame.drawn());
        for (String press : presses) {
            pressButton(minecraft, press);
        }
        if (slider != null) {
            // Every slider on the current screen is set to the same value, passed on unchanged
            // from --slider.
            for (AbstractWidget widget : minecraft.screen.renderables()) {
                if (widget instanceof AbstractSliderButton bar) {
                    bar.setValue(slider);
                    System.out.println("[host] slider -> " + bar.getMessage().getString());
                }
            }
        }
        // Escape and Done are the two ways to leave the screen; the line after shows which screen
        // each leads back to.
        if (escape) {
            System.out.println("[host] Escape");
            minecraft.screen.keyPressed(GLFW_KEY_ESCAPE, 0, 0);
        } else {
            pressButton(minecraft, "Done");
        }
        System.out.println("[host] back on: " + minecraft.screen.getClass().getSimpleName());
        // fabric.configDir is read under either loader; parse gave both properties the same
        // directory, so the file is found either way.
        try {
            System.out.println("[host] seedgen.json:\n" + Files.readString(
                    Path.of(System.getProperty("fabric.configDir"), "seedgen.json")));
        } catch (IOException unreadable) {
            System.out.println("[host] no seedgen.json: " + unreadable);
        }
        if (dhPresent) {
            System.out.println("[host] DH render distance: " + DistantHorizons.renderDistance());
        }
        // One more tick after the screen has closed, so tick handlers also run with the settings
        // left behind.
        tick();
    }

    private void tick() {
        // Fabric gets a single end-of-tick call; Forge gets both START and END phases, so handlers
        // of either phase run.
        if (isFabric()) {
            ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(Minecraft.getInstance());
        } else {
            MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
            MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        }
    }

    private static void pressButton(final Minecraft minecraft, final String label) {
        // Iterates over a copy because onClick can rebuild the screen's widgets and change the
        // live list during the loop. Only the first widget whose label matches is clicked, one
        // pixel inside its top-left corner.
        for (AbstractWidget widget : List.copyOf(minecraft.screen.renderables())) {
            if (widget.getMessage().getString().startsWith(label)) {
                System.out.println("[host] press " + widget.getMessage().getString());
                widget.onClick(widget.getX() + 1, widget.getY() + 1);
                return;
            }
        }
        System.out.println("[host] no button " + label + " on " + minecraft.screen.getClass().getSimpleName());
    }

    /**
     * Bracketed labels in the screen's own widget order, for printing.
     */
    private static List<String> labels(final Screen screen) {
        List<String> labels = new ArrayList<>();
        for (AbstractWidget widget : screen.renderables()) {
            labels.add("[" + widget.getMessage().getString() + "]");
        }
        return labels;
    }

    /**
     * The mod's mixin config, where its loader looks: Fabric in fabric.mod.json, Forge in the
     * manifest of the mod file that holds mods.toml.
     */
    private String mixinConfigName() throws IOException {
        if (isFabric()) {
            // Fabric's config is the first entry of the "mixins" array in fabric.mod.json.
            return readJson("fabric.mod.json").getAsJsonArray("mixins").get(0).getAsString();
        }
        URL modsToml = ExampleHost.class.getClassLoader().getResource("META-INF/mods.toml");
        // "MANIFEST.MF" resolves against ".../META-INF/mods.toml" to ".../META-INF/MANIFEST.MF" in
        // the same jar or directory, so the manifest of the mod file holding mods.toml is read.
        // With no mods.toml, the null base makes the URL constructor throw MalformedURLException.
        try (InputStream in = new URL(modsToml, "MANIFEST.MF").openStream()) {
            return new Manifest(in).getMainAttributes().getValue("MixinConfigs");
        }
    }

    /** What Mixin does with the mod's mixin config: its plugin decides which mixins apply. */
    @SuppressWarnings("unchecked")
    private void applyMixinConfig() throws Exception {
        // The plugin is built through this class's loader and told the mixin package before any
        // shouldApplyMixin call.
        JsonObject config = readJson(mixinConfigName());
        String pkg = config.get("package").getAsString();
        IMixinConfigPlugin plugin = (IMixinConfigPlugin) newInstance(config.get("plugin").getAsString());
        plugin.onLoad(pkg);
        // Common, client and server lists are all offered whatever the run's side; the plugin
        // alone decides which apply.
        for (String side : List.of("mixins", "client", "server")) {
            if (!config.has(side)) {
                continue;
            }
            for (JsonElement name : config.getAsJsonArray(side)) {
                String mixin = pkg + "." + name.getAsString();
                // One decision per target, so a mixin naming two classes can apply to one and be
                // skipped for the other.
                for (String target : targetsOf(mixin)) {
                    boolean applies = plugin.shouldApplyMixin(target, mixin);
                    System.out.println("[mixin] " + name.getAsString() + " -> " + target + ": "
                            + (applies ? "applied" : "skipped"));
                    // Accessors are the one kind of mixin the example applies, in the loader that
                    // defines the target; that loader was made outside this run.
                    if (applies && (readClass(mixin).access & Opcodes.ACC_INTERFACE) != 0
                            && ExampleHost.class.getClassLoader() instanceof BiConsumer<?, ?> mods) {
                        ((BiConsumer<String, String>) mods).accept(target, mixin);
                    }
                }
            }
        }
    }

    /** The classes a mixin names in its {@code @Mixin} annotation, read from its class file as Mixin does. */
    private static List<String> targetsOf(final String mixin) throws IOException {
        // Read from invisibleAnnotations, where class-retention annotations such as @Mixin land;
        // with no @Mixin the list comes back empty.
        List<String> targets = new ArrayList<>();
        AnnotationNode annotation = annotation(readClass(mixin).invisibleAnnotations, "Lorg/spongepowered/asm/mixin/Mixin;");
        // ASM stores annotation elements as alternating name and value, so i steps over pairs and
        // i + 1 is the value; only list values, the arrays of classes or names, give targets.
        for (int i = 0; annotation != null && i < annotation.values.size(); i += 2) {
            if (annotation.values.get(i + 1) instanceof List<?> list) {
                for (Object entry : list) {
                    // Class literals come back as ASM Types and are turned into dotted class
                    // names; string entries are added as written.
                    targets.add(entry instanceof Type type ? type.getClassName() : String.valueOf(entry));
                }
            }
        }
        return targets;
    }

    private static ClassNode readClass(final String className) throws IOException {
        // SKIP_CODE leaves method bodies out, which is enough here: callers use only access flags,
        // annotations and method names and descriptors.
        ClassNode node = new ClassNode();
        try (InputStream in = resource(className.replace('.', '/') + ".class")) {
            new ClassReader(in).accept(node, ClassReader.SKIP_CODE);
        }
        return node;
    }

    private static AnnotationNode annotation(final List<AnnotationNode> annotations, final String desc) {
        // A null list is treated as empty, and an annotation with no elements is skipped so
        // callers can index its values.
        for (AnnotationNode annotation : annotations == null ? List.<AnnotationNode>of() : annotations) {
            if (annotation.desc.equals(desc) && annotation.values != null) {
                return annotation;
            }
        }
        return null;
    }

    private static JsonObject readJson(final String name) throws IOException {
        try (InputStream in = resource(name)) {
            // The file must hold a JSON object at top level; anything else fails in
            // getAsJsonObject.
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    private static InputStream resource(final String name) throws IOException {
        // Goes through this class's own loader, which inside run is ModClassLoader, so DH's files
        // are not found when DH is hidden.
        InputStream in = ExampleHost.class.getClassLoader().getResourceAsStream(name);
        if (in == null) {
            throw new IOException("no " + name + " on the class path");
        }
        return in;
    }

    private static Object newInstance(final String className) throws Exception {
        // The class is initialised and needs a public no-argument constructor.
        return Class.forName(className, true, ExampleHost.class.getClassLoader()).getConstructor().newInstance();
    }

    /**
     * Loads the host, the stand-ins, the mod and its libraries itself, from the class path, and
     * refuses Distant Horizons' classes when DH is not installed. Tests run in it too, for a game
     * without DH or with the accessors Mixin applies.
     */
    public static final class ModClassLoader extends ClassLoader implements BiConsumer<String, String> {
        /** Accessor mixins that apply, by target class: the part of Mixin the example carries out. */
        private final Map<String, String> accessors = new ConcurrentHashMap<>();
        /**
         * The loader whose class path is read; classes are defined here rather than by it, so the
         * copies here differ from its own.
         */
        private final ClassLoader source;
        private final boolean hideDh;

        /** Loads from {@code source}'s class path, without DH's classes when {@code hideDh}. */
        public ModClassLoader(final ClassLoader source, final boolean hideDh) {
            // With the platform loader as parent, only platform classes come from above;
            // everything else reaches findClass and is defined by this loader.
            super(ClassLoader.getPlatformClassLoader());
            this.source = source;
            this.hideDh = hideDh;
        }

        private boolean hidden(final String path) {
            // Applied to classes and resources alike: "com/seibel/distanthorizons/api/DhApi.class"
            // is refused whenever DH is hidden.
            return hideDh && path.startsWith("com/seibel/");
        }

        @Override
        protected Class<?> findClass(final String name) throws ClassNotFoundException {
            // "a.b.C" becomes "a/b/C.class" on source's class path.
            String path = name.replace('.', '/') + ".class";
            if (hidden(path)) {
                throw new ClassNotFoundException(name);
            }
            try (InputStream in = source.getResourceAsStream(path)) {
                if (in == null) {
                    throw new ClassNotFoundException(name);
                }
                byte[] bytes = in.readAllBytes();
                // Looked up by dotted class name, the form targetsOf produces; a class defined
                // before its accessor was registered keeps its original bytes.
                String accessor = accessors.get(name);
                if (accessor != null) {
                    bytes = withAccessor(bytes, readClass(accessor));
                }
                return defineClass(name, bytes, 0, bytes.length);
            } catch (IOException unreadable) {
                // A failed read is reported as a missing class, with the read error as its cause.
                throw new ClassNotFoundException(name, unreadable);
            }
        }

        /** The target, implementing the accessor interface with a getter for each {@code @Accessor} field. */
        private static byte[] withAccessor(final byte[] target, final ClassNode accessor) {
            // Read in full, not with SKIP_CODE, since the whole class is written back with the
            // existing method bodies.
            ClassNode node = new ClassNode();
            new ClassReader(target).accept(node, 0);
            node.interfaces.add(accessor.name);
            for (MethodNode method : accessor.methods) {
                // Only methods carrying @Accessor get a getter; any other method of the interface
                // is left out.
                AnnotationNode field = annotation(method.visibleAnnotations, "Lorg/spongepowered/asm/mixin/gen/Accessor;");
                if (field == null) {
                    continue;
                }
                // For "getSeed()J" annotated @Accessor("seed"), the getter is ALOAD 0, GETFIELD
                // owner.seed of type J, then LRETURN; getOpcode picks the return instruction that
                // matches the method's return type.
                MethodNode getter = new MethodNode(Opcodes.ACC_PUBLIC, method.name, method.desc, null, null);
                getter.instructions.add(new VarInsnNode(Opcodes.ALOAD, 0));
                // The field name is the element that follows "value" in the annotation's
                // name/value list, and its descriptor is taken from the getter's return type, so
                // the two must match exactly.
                getter.instructions.add(new FieldInsnNode(Opcodes.GETFIELD, node.name,
                        (String) field.values.get(field.values.indexOf("value") + 1),
                        Type.getReturnType(method.desc).getDescriptor()));
                getter.instructions.add(new InsnNode(Type.getReturnType(method.desc).getOpcode(Opcodes.IRETURN)));
                node.methods.add(getter);
            }
            // COMPUTE_MAXS recomputes stack and local sizes for the added getters.
            ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
            node.accept(writer);
            return writer.toByteArray();
        }

        /** An applying mixin, by target and mixin class name. */
        @Override
        public void accept(final String target, final String mixin) {
            // A later mixin for the same target replaces an earlier one; only one accessor per
            // target is applied.
            accessors.put(target, mixin);
        }

        @Override
        protected URL findResource(final String name) {
            // The same prefix hides resources as classes, so DH's files look absent through
            // getResource and getResources too.
            return hidden(name) ? null : source.getResource(name);
        }

        @Override
        protected Enumeration<URL> findResources(final String name) throws IOException {
            return hidden(name) ? Collections.emptyEnumeration() : source.getResources(name);
        }
    }
}
