/*
 * Sets up and runs a headless game with HYW and this mod loaded. `main` either starts itself again
 * inside a Mixin class loader or calls `run` directly; `run` builds a host with `start` and passes
 * it standard input one line at a time. `start` goes in a fixed order: it constructs the mods on
 * their own buses, posts the registry and client setup events, builds the server's levels from the
 * mod's data pack, loads the recruitment configs, and connects one operator player on both server
 * and client. Each `run(line)` call handles a command or a key press, then ticks once. Between
 * lines, the only state the host keeps is the last screen it reported.
 */
package com.garmera.hywrecruitmentmanager.example;

import com.garmera.hywrecruitmentmanager.HyrmMod;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import cpw.mods.jarhandling.SecureJar;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalLong;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.BusBuilder;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLLoader;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.fml.loading.moddiscovery.ModFile;
import net.minecraftforge.fml.loading.moddiscovery.ModFileInfo;
import net.minecraftforge.forgespi.language.IModInfo;
import net.minecraftforge.network.LocalConnection;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.IForgeRegistry;
import net.minecraftforge.registries.RegisterEvent;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.MixinAgent;

import ydmsama.hundred_years_war.HundredYearsWar;
import ydmsama.hundred_years_war.main.recruitment.RecruitmentConfigManager;

/**
 * The start: does the host's part, as Forge and the game would, through the stand-ins, and no more. It loads HYW and
 * this mod on a client with its integrated server, one level whose HYW recruitment configs come from the folder
 * named on the command line, and one operator player; then each line of standard input is a command
 * ({@code /hyrm compat}) or a key press ({@code key key.hyw_recruitment_manager.scroll_count}), followed by one tick.
 */
public final class ExampleHost {
    /**
     * The JVM descriptor of the nested `Mod.EventBusSubscriber` annotation. The `$` marks the
     * nested class, and ASM reports annotation descriptors in this same form.
     */
    private static final String SUBSCRIBER = "Lnet/minecraftforge/fml/common/Mod$EventBusSubscriber;";

    /**
     * Public so that code holding the host from `start` can drive the server, level, player and
     * client directly.
     */
    public final MinecraftServer server;
    public final ServerLevel level;
    public final ServerPlayer player;
    public final Minecraft client;
    /**
     * The screen last reported by `run`. Each change against it prints one `screen:` line, so an
     * open screen is reported once and its closing once, as `none`.
     */
    private Screen shown;

    private ExampleHost(MinecraftServer server, ServerLevel level, ServerPlayer player, Minecraft client) {
        this.server = server;
        this.level = level;
        this.player = player;
        this.client = client;
    }

    public static void main(String[] args) throws Exception {
        if (!MixinAgent.installed() && ExampleHost.class.getClassLoader() instanceof URLClassLoader classPath) {
            // No agent on this JVM (mvn exec:java): start again inside the stand-in mixin runtime's class loader,
            // once FML has listed the mod's class folder or jar as its mod file, as it does before Mixin starts.
            FMLLoader.getLoadingModList().getModFiles().add(new ModFileInfo(new ModFile(SecureJar.from(codeSource()))));
            // The loader is built from the current class path and the mod's Mixin config, after
            // the mod file has been listed above.
            ClassLoader mixins = MixinAgent.loader(classPath, "hyw_recruitment_manager.mixins.json");
            // Code that finds classes through the thread's context loader resolves them in the
            // Mixin loader as well.
            Thread.currentThread().setContextClassLoader(mixins);
            // The class is found again by name through the new loader and its `run` is called
            // reflectively; a direct call would stay in the current loader's copy of the class.
            mixins.loadClass(ExampleHost.class.getName()).getMethod("run", String[].class).invoke(null, (Object) args);
            return;
        }
        run(args);
    }

    /**
     * Without an argument, the configs come from `example/recruitment`. The game folder is a new
     * temporary directory on every start, so no world or config files carry over between runs.
     */
    public static void run(String[] args) throws IOException {
        ExampleHost host = start(Path.of(args.length > 0 ? args[0] : "example/recruitment"),
                Files.createTempDirectory("hyrm-example"));
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // `readLine` returns null at the end of input, which ends the loop and stops the server.
        for (String line = input.readLine(); line != null; line = input.readLine()) {
            host.run(line).forEach(System.out::println);
        }
        host.stop();
    }

    /** Loads the mods, starts the server with the recruitment configs of {@code configs}, and logs one player in. */
    public static ExampleHost start(Path configs, Path gameFolder) throws IOException {
        // Paths are set against the game folder before any mod or config code can look them up.
        FMLPaths.loadAbsolutePaths(gameFolder);
        // HYW and this mod each get a bus of their own, and their registrations and events stay on
        // it.
        IEventBus hywBus = BusBuilder.builder().build();
        IEventBus modBus = BusBuilder.builder().build();
        ModList.get().add(new ModContainer(IModInfo.of(HundredYearsWar.MOD_ID, "Hundred Years War", HundredYearsWar.VERSION)));
        ModList.get().add(new ModContainer(IModInfo.of(HyrmMod.MOD_ID, "HYW Recruitment Manager", "1.0.0")));
        // Each constructor runs while its own bus and namespace are active, so whatever it
        // registers during construction is attached to that mod. HYW is built first.
        FMLJavaModLoadingContext.get().setModEventBus(hywBus);
        ModLoadingContext.get().setActiveNamespace(HundredYearsWar.MOD_ID);
        new HundredYearsWar(hywBus);
        FMLJavaModLoadingContext.get().setModEventBus(modBus);
        ModLoadingContext.get().setActiveNamespace(HyrmMod.MOD_ID);
        new HyrmMod();
        Path classes = codeSource();
        // Subscriber classes are registered after construction, on this mod's bus or the Forge
        // bus.
        registerSubscribers(classes, modBus);

        // Attributes, then entity types, then items. Each registry event goes to HYW's bus before
        // this mod's.
        for (IForgeRegistry<?> registry : List.of(ForgeRegistries.ATTRIBUTES, ForgeRegistries.ENTITY_TYPES, ForgeRegistries.ITEMS)) {
            hywBus.post(new RegisterEvent(registry));
            modBus.post(new RegisterEvent(registry));
        }
        ForgeHooks.initAttributes(hywBus, modBus);
        // Every config the constructors registered is given an empty map here, before the client
        // and server objects exist.
        for (ModConfig config : ModLoadingContext.get().getConfigs()) {
            ((ForgeConfigSpec) config.getSpec()).acceptConfig(Map.of());
        }

        Minecraft client = new Minecraft(gameFolder.toFile());
        // One key mapping event, holding the client's options, goes to both buses in turn.
        RegisterKeyMappingsEvent keys = new RegisterKeyMappingsEvent(client.f_91066_);
        hywBus.post(keys);
        modBus.post(keys);
        EntityRenderersEvent.RegisterRenderers renderers = new EntityRenderersEvent.RegisterRenderers();
        modBus.post(renderers);
        // Each renderer provider collected from this mod's bus is registered for its entity type.
        // The unchecked `cast` lets the map's wildcard types through.
        renderers.getRenderers().forEach((type, provider) -> EntityRenderers.m_174036_(type, cast(provider)));

        // The world folder sits inside the temporary game folder. The overworld level created next
        // is the one the player joins.
        MinecraftServer server = new MinecraftServer(gameFolder.resolve("world"));
        ServerLevel level = server.addLevel(Level.f_46428_);
        // One extra level for each file in the data pack's `dimension` folders.
        for (ResourceKey<Level> dimension : dimensions(classes)) server.addLevel(dimension);
        loadDimensionTypes(classes, (MappedRegistry<DimensionType>) server.m_206579_().<DimensionType>m_175515_(Registries.f_256787_));
        // Recruitment configs are loaded before the server-starting hooks, so handlers that run
        // there can already see them.
        RecruitmentConfigManager.load(configs);
        // Lifecycle order: starting, then commands registered on the Forge bus against the
        // server's dispatcher, then started.
        ServerLifecycleHooks.handleServerStarting(server);
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(server.m_129892_().m_82094_()));
        ServerLifecycleHooks.handleServerStarted(server);

        // A name-based UUID, so the player has the same id on every run.
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("Player".getBytes(StandardCharsets.UTF_8)), "Player");
        ServerPlayer player = new ServerPlayer(server, level, profile);
        // Operator level 4, which the client player is also given below.
        server.m_6846_().op(profile, 4);
        LocalConnection.connect(player);
        ClientPacketListener connection = new ClientPacketListener(client, profile, server.m_206579_());
        ClientLevel clientLevel = new ClientLevel(connection, new ClientLevel.ClientLevelData(Difficulty.NORMAL, false, false),
                Level.f_46428_, null, 8, 8, () -> null, null, false, 0L);
        LocalPlayer localPlayer = new LocalPlayer(client, clientLevel, connection);
        // The client player takes the server player's UUID.
        localPlayer.m_20084_(player.m_20148_());
        localPlayer.m_108648_(4);
        // The client's level holds its own player, under the id the server gave it.
        clientLevel.m_104627_(player.m_19879_(), localPlayer);
        client.f_91073_ = clientLevel;
        client.f_91074_ = localPlayer;
        // The player is placed on the server last, once the connection and both sides' player
        // objects exist.
        server.m_6846_().placeNewPlayer(player);
        return new ExampleHost(server, level, player, client);
    }

    /** Runs one line of input, ticks server and client once, and returns what there is to print. */
    public List<String> run(String line) {
        List<String> out = new ArrayList<>();
        // A slash line runs as a command from the player. The source uses the player's position,
        // rotation and level, and the permission level the server grants the player's profile.
        // Feedback the source collected is returned.
        if (line.startsWith("/")) {
            CommandSourceStack source = new CommandSourceStack(player, player.m_20182_(), player.m_146908_(),
                    player.m_146909_(), level, server.m_129944_(player.m_36316_()), server, player);
            server.m_129892_().m_230957_(source, line);
            for (CommandSourceStack.Feedback feedback : source.feedback()) out.add(feedback.message().getString());
        } else if (line.startsWith("key ") && !press(line.substring(4).trim())) {
            out.add("No key mapping " + line.substring(4).trim());
        }
        server.m_5705_(() -> false);
        client.m_91398_();
        // Compared by reference, so a new screen of the same class is still reported.
        if (client.f_91080_ != shown) {
            shown = client.f_91080_;
            out.add("screen: " + (shown == null ? "none" : shown.getClass().getSimpleName()));
        }
        return out;
    }

    /** The stand-in keyboard: presses the key mapping of that name once; false when there is none. */
    public boolean press(String name) {
        // Mappings are matched by their name string; the first match wins.
        for (KeyMapping mapping : client.f_91066_.f_92059_) {
            if (mapping.m_90860_().equals(name)) {
                // Down, one click, then up, so the press counts once and the key is not left held
                // for later ticks.
                KeyMapping.m_90837_(mapping.getKey(), true);
                KeyMapping.m_90835_(mapping.getKey());
                KeyMapping.m_90837_(mapping.getKey(), false);
                return true;
            }
        }
        return false;
    }

    public void stop() {
        // Stopping hooks run before the server halts, the local connection is dropped, and the
        // stopped hooks run last.
        ServerLifecycleHooks.handleServerStopping(server);
        server.m_7041_();
        LocalConnection.disconnect();
        ServerLifecycleHooks.handleServerStopped(server);
    }

    /** Registers every {@code @Mod.EventBusSubscriber} class of the mod on the bus it names. */
    private static void registerSubscribers(Path classes, IEventBus modBus) throws IOException {
        // Only the mod's own package folder is walked, so classes from other mods are never
        // registered here.
        try (Stream<Path> files = Files.walk(classes.resolve("com/garmera/hywrecruitmentmanager"))) {
            for (Path file : files.filter(path -> path.toString().endsWith(".class")).toList()) {
                ClassNode node = new ClassNode();
                // Only annotations are needed, so method bodies are skipped, and a class is loaded
                // only after its annotation matches.
                new ClassReader(Files.readAllBytes(file)).accept(node, ClassReader.SKIP_CODE);
                // ASM leaves the annotation list null when a class has none.
                for (AnnotationNode annotation : node.visibleAnnotations == null ? List.<AnnotationNode>of() : node.visibleAnnotations) {
                    if (!annotation.desc.equals(SUBSCRIBER)) continue;
                    // ASM stores annotation values as a flat list that alternates name and value.
                    // An enum value is a two-string array of descriptor and constant name, so
                    // `[1]` is the constant. `bus = MOD` chooses the mod bus; no `bus` value means
                    // the Forge bus.
                    boolean mod = annotation.values != null && annotation.values.contains("bus")
                            && ((String[]) annotation.values.get(annotation.values.indexOf("bus") + 1))[1].equals("MOD");
                    // The internal name, such as `a/b/C`, becomes a binary name for
                    // `Class.forName`, which resolves it in this class's own loader.
                    Class<?> subscriber = load(Type.getObjectType(node.name).getClassName());
                    (mod ? modBus : MinecraftForge.EVENT_BUS).register(subscriber);
                }
            }
        }
    }

    /** The dimensions the mod's data pack declares, as the game creates their levels. */
    private static List<ResourceKey<Level>> dimensions(Path classes) throws IOException {
        List<ResourceKey<Level>> dimensions = new ArrayList<>();
        // Each data file id becomes a level key; for example, `data/ns/dimension/arena.json` gives
        // `ns:arena`.
        for (ResourceLocation id : dataFiles(classes, "dimension").keySet()) dimensions.add(ResourceKey.m_135785_(Registries.f_256858_, id));
        return dimensions;
    }

    /** The dimension types the mod's data pack declares, loaded into the server's registry as the game loads them. */
    private static void loadDimensionTypes(Path classes, MappedRegistry<DimensionType> types) throws IOException {
        for (Map.Entry<ResourceLocation, Path> file : dataFiles(classes, "dimension_type").entrySet()) {
            JsonObject json = JsonParser.parseString(Files.readString(file.getValue())).getAsJsonObject();
            // `fixed_time` is optional. `has_skylight`, `min_y` and `height` must be present, and
            // a missing one throws.
            OptionalLong fixedTime = json.has("fixed_time") ? OptionalLong.of(json.get("fixed_time").getAsLong()) : OptionalLong.empty();
            types.register(ResourceKey.m_135785_(Registries.f_256787_, file.getKey()),
                    new DimensionType(fixedTime, json.get("has_skylight").getAsBoolean(), json.get("min_y").getAsInt(),
                            json.get("height").getAsInt()));
        }
    }

    /** The JSON files of the mod's data pack in folders of that name ({@code data/<namespace>/<folder>/<name>.json}), by id. */
    private static Map<ResourceLocation, Path> dataFiles(Path classes, String folder) throws IOException {
        Map<ResourceLocation, Path> found = new LinkedHashMap<>();
        Path data = classes.resolve("data");
        // Without a `data` folder, the result is empty and no extra levels or types are added.
        if (!Files.isDirectory(data)) return found;
        try (Stream<Path> files = Files.walk(data)) {
            // Matches any file whose direct parent folder has that name, at any depth under
            // `data`, whatever its extension.
            for (Path file : files.filter(path -> path.getParent().getFileName().toString().equals(folder)).toList()) {
                // The namespace is the first folder under `data`. Every `.json` in the file name
                // is removed, and a repeated id replaces the earlier path while keeping walk
                // order.
                String namespace = data.relativize(file).getName(0).toString();
                found.put(new ResourceLocation(namespace, file.getFileName().toString().replace(".json", "")), file);
            }
        }
        return found;
    }

    private static Path codeSource() {
        try {
            // The class folder or jar that `HyrmMod` was loaded from.
            return Path.of(HyrmMod.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (URISyntaxException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    private static Class<?> load(String name) {
        try {
            // Resolved through this class's own loader, which after the restart is the Mixin
            // loader.
            return Class.forName(name);
        } catch (ClassNotFoundException missing) {
            throw new IllegalStateException(missing);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T cast(Object value) {
        return (T) value;
    }
}
