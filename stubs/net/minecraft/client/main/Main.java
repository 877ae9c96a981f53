// Stand-in for the host (Minecraft with Fabric Loader): the game's entry. It loads the mod named
// by fabric.mod.json, fires the lifecycle events, and runs ticks and frames while typed commands
// stand in for the world, the keyboard and the mouse.
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.locale.Language;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunk;

public final class Main {
    private static final Map<String, Integer> KEYS = Map.of("escape", 256, "enter", 257, "tab", 258, "backspace", 259,
            "right", 262, "left", 263, "down", 264, "up", 265, "page_up", 266, "page_down", 267);
    public final Minecraft minecraft;
    public final ClientModInitializer mod;
    /** Milliseconds a tick lasts; the game runs 20 ticks a second. */
    public long tickMillis = 50;
    private final Path gameDir;
    private final Map<String, Map<ChunkPos, LevelChunk>> worlds = new HashMap<>();
    private String world;
    private double mouseX, mouseY;
    private int button;

    private Main(Path gameDir) throws ReflectiveOperationException {
        this.gameDir = gameDir;
        Event.clearAll();
        KeyMapping.ALL.clear();
        HudElementRegistry.ELEMENTS.clear();
        FabricLoader.start(gameDir);
        minecraft = new Minecraft(gameDir.toFile());
        Language.inject(Language.load(minecraft.options.languageCode));
        // Only the first client entrypoint is created and initialized here, whereas Fabric Loader
        // runs every client entrypoint listed.
        String entry = FabricLoader.modJson().getAsJsonObject("entrypoints").getAsJsonArray("client").get(0).getAsString();
        mod = (ClientModInitializer) Class.forName(entry).getConstructor().newInstance();
        mod.onInitializeClient();
        ClientLifecycleEvents.CLIENT_STARTED.invoker().onClientStarted(minecraft);
    }

    public static Main start(Path gameDir) throws ReflectiveOperationException { return new Main(gameDir); }

    public static void main(String[] args) throws Exception {
        Main game = start(Path.of(args.length > 0 ? args[0] : "run"));
        var in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            try {
                game.run(line).forEach(System.out::println);
            } catch (RuntimeException | IOException error) {
                System.out.println("error: " + error.getMessage());
            }
        }
        game.stop();
    }

    public void stop() { ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(minecraft); }

    /** Carries out one command and returns what it printed. */
    public List<String> run(String line) throws IOException {
        String[] w = line.trim().split("\\s+");
        List<String> out = new ArrayList<>();
        switch (w[0]) {
            case "set" -> minecraft.level.setBlock(pos(w, 1), Blocks.byName(w[4]).defaultBlockState());
            case "fill" -> {
                BlockPos a = pos(w, 1), b = pos(w, 4);
                var state = Blocks.byName(w[7]).defaultBlockState();
                for (int x = Math.min(a.getX(), b.getX()); x <= Math.max(a.getX(), b.getX()); x++)
                    for (int y = Math.min(a.getY(), b.getY()); y <= Math.max(a.getY(), b.getY()); y++)
                        for (int z = Math.min(a.getZ(), b.getZ()); z <= Math.max(a.getZ(), b.getZ()); z++)
                            minecraft.level.setBlock(new BlockPos(x, y, z), state);
            }
            case "join" -> {
                boolean server = w[1].equals("server");
                world = (server ? "server:" : "world:") + w[2];
                Path save = gameDir.resolve("saves").resolve(w[2]);
                if (!server) Files.createDirectories(save);
                minecraft.singleplayerServer = server ? null : new IntegratedServer(save);
                minecraft.currentServer = server ? new ServerData(w[2], w[3], ServerData.Type.OTHER) : null;
                minecraft.player = new LocalPlayer(0.5, 80, 0.5);
                enter("overworld");
            }
            case "dimension" -> enter(w[1]);
            case "leave" -> {
                minecraft.setScreen(null);
                minecraft.level = null;
                minecraft.player = null;
            }
            case "tp" -> {
                minecraft.player.x = Double.parseDouble(w[1]);
                minecraft.player.y = Double.parseDouble(w[2]);
                minecraft.player.z = Double.parseDouble(w[3]);
                if (w.length > 4) minecraft.player.yRot = Float.parseFloat(w[4]);
            }
            case "tick" -> {
                for (int i = w.length > 1 ? Integer.parseInt(w[1]) : 1; i > 0; i--) tick();
            }
            case "frame" -> out.addAll(frame());
            case "key" -> {
                String name = w[1].toLowerCase();
                int code = KEYS.containsKey(name) ? KEYS.get(name)
                        : name.length() == 1 ? Character.toUpperCase(name.charAt(0)) : Integer.parseInt(name);
                if (minecraft.screen != null) minecraft.screen.keyPressed(new KeyEvent(code, 0, 0));
                else KeyMapping.click(code);
            }
            case "type" -> line.substring(line.indexOf("type") + 5).codePoints()
                    .forEach(c -> minecraft.screen.charTyped(new CharacterEvent(c, 0)));
            case "click" -> {
                button = w.length > 3 ? Integer.parseInt(w[3]) : 0;
                minecraft.screen.mouseClicked(mouse(w), false);
            }
            case "drag" -> {
                double fromX = mouseX, fromY = mouseY;
                MouseButtonEvent event = mouse(w);
                minecraft.screen.mouseDragged(event, mouseX - fromX, mouseY - fromY);
            }
            case "release" -> minecraft.screen.mouseReleased(mouse(w));
            case "scroll" -> minecraft.screen.mouseScrolled(Double.parseDouble(w[1]), Double.parseDouble(w[2]), 0, Double.parseDouble(w[3]));
            case "drop" -> minecraft.screen.onFilesDrop(Arrays.stream(w).skip(1).map(Path::of).toList());
            case "png" -> minecraft.getTextureManager().getTexture(Identifier.tryParse(w[1])).getPixels().writeToFile(Path.of(w[2]));
            default -> out.add("unknown command: " + w[0]);
        }
        return out;
    }

    private static BlockPos pos(String[] w, int from) {
        return new BlockPos(Integer.parseInt(w[from]), Integer.parseInt(w[from + 1]), Integer.parseInt(w[from + 2]));
    }

    private MouseButtonEvent mouse(String[] w) {
        mouseX = Double.parseDouble(w[1]);
        mouseY = Double.parseDouble(w[2]);
        return new MouseButtonEvent(mouseX, mouseY, new MouseButtonInfo(button, 0));
    }

    private void enter(String dimension) {
        minecraft.setScreen(null);
        String id = dimension.contains(":") ? dimension : "minecraft:" + dimension;
        var chunks = worlds.computeIfAbsent(world + "/" + id, key -> new HashMap<>());
        String biome = id.equals("minecraft:the_nether") ? "minecraft:nether_wastes" : id.equals("minecraft:the_end") ? "minecraft:the_end" : "minecraft:plains";
        minecraft.level = new ClientLevel(id, id.equals("minecraft:the_nether"), biome, chunks);
    }

    /** One game tick: chunks around the player load and unload, queued tasks run, then the tick events. */
    public void tick() {
        ClientLevel level = minecraft.level;
        if (level != null && minecraft.player != null) {
            // Chunks load here as a square of side 2r+1 around the player's chunk, for example 9
            // by 9 = 81 chunks at distance 4; in the game, chunks arrive from the server.
            int radius = minecraft.options.getEffectiveRenderDistance();
            int centerX = minecraft.player.getBlockX() >> 4, centerZ = minecraft.player.getBlockZ() >> 4;
            Set<ChunkPos> wanted = new HashSet<>();
            for (int x = centerX - radius; x <= centerX + radius; x++)
                for (int z = centerZ - radius; z <= centerZ + radius; z++) wanted.add(new ChunkPos(x, z));
            for (ChunkPos pos : List.copyOf(level.loaded)) if (!wanted.contains(pos)) {
                level.loaded.remove(pos);
                ClientChunkEvents.CHUNK_UNLOAD.invoker().onChunkUnload(level, level.chunkAt(pos.x(), pos.z()));
            }
            for (ChunkPos pos : wanted) if (level.loaded.add(pos)) {
                ClientChunkEvents.CHUNK_LOAD.invoker().onChunkLoad(level, level.chunkAt(pos.x(), pos.z()));
            }
        }
        minecraft.runTasks();
        // The game fires START_CLIENT_TICK at the start of each tick and END_CLIENT_TICK after the
        // screen has ticked; here no start event fires and the end event comes before the screen
        // tick.
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(minecraft);
        if (minecraft.screen != null) minecraft.screen.tick();
        try {
            // This is a fixed sleep after each tick, whereas the game times ticks by elapsed time
            // and runs extra ticks to catch up when behind.
            Thread.sleep(tickMillis);
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
        }
    }

    /** Draws the HUD, then the open screen, and returns what was drawn. */
    public List<String> frame() {
        var window = minecraft.getWindow();
        var graphics = new GuiGraphicsExtractor(window.getGuiScaledWidth(), window.getGuiScaledHeight());
        // HUD elements are drawn here even with no level loaded, which the game does not do.
        HudElementRegistry.ELEMENTS.forEach(entry -> entry.element().extractRenderState(graphics, minecraft.getDeltaTracker()));
        if (minecraft.screen != null) {
            // The partial tick is fixed at 1 here, whereas the game passes the fraction of the
            // current tick that has elapsed.
            minecraft.screen.extractBackground(graphics, (int) mouseX, (int) mouseY, 1.0F);
            minecraft.screen.extractRenderState(graphics, (int) mouseX, (int) mouseY, 1.0F);
        }
        return graphics.drawn;
    }
}
