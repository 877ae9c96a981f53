/*
 * Wires the minimap into the client: it loads preferences and registers the map key and the tick,
 * chunk, HUD and shutdown hooks. Each tick it watches for a level change, closes the old session
 * and submits a world-identifying load to the storage executor. It then polls that future and,
 * once it is done, adopts its root, waypoints and profile and opens a TileCache for the current
 * dimension. Waypoint edits go to one mutable list, and each change queues a rewrite of the
 * world's waypoint file. Background results come back either by polling isDone on the tick or
 * through Minecraft.execute, so the fields change on the client thread.
 */
package dev.melrenex.fabric;

import com.mojang.blaze3d.platform.InputConstants;

import dev.melrenex.core.AsyncDiskExecutor;
import dev.melrenex.core.FileIo;
import dev.melrenex.core.Hashes;
import dev.melrenex.core.MinimapSettings;
import dev.melrenex.core.TileCache;
import dev.melrenex.core.UpdateChecker;
import dev.melrenex.core.Waypoint;
import dev.melrenex.core.WaypointIo;
import dev.melrenex.core.WaypointMath;
import dev.melrenex.fabric.screen.MapScreen;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.storage.LevelResource;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AtlasClient implements ClientModInitializer {
    public static final Logger LOGGER = LoggerFactory.getLogger("Atlas Minimap");
    /**
     * Set in onInitializeClient; it stays null until the loader calls that method.
     */
    public static AtlasClient instance;

    /**
     * Apart from the synchronous preference load at startup, this class does its disk reads and
     * writes here. The lastError it records is what getStatusText checks before showing a storage
     * error.
     */
    public final AsyncDiskExecutor storageTasks = new AsyncDiskExecutor(error ->
            LOGGER.error("Atlas storage task failed", error));
    /**
     * Parent of the worlds, profiles and exports folders used below.
     */
    public final Path baseDir = FabricLoader.getInstance().getGameDir().resolve("atlas-minimap");
    private final Path preferencesPath = FabricLoader.getInstance()
            .getConfigDir().resolve("atlas-minimap.properties");

    /**
     * Keeps these defaults when loading the properties file fails.
     */
    public MinimapSettings preferences = new MinimapSettings();
    /**
     * Null while no world is open or while a load is pending; once set, the tick loop feeds it
     * chunks and saves its dirty tiles.
     */
    public TileCache atlasSession;
    public final MinimapUpdater chunkTracker = new MinimapUpdater();
    public final MinimapRenderer hudRenderer = new MinimapRenderer(this);
    public KeyMapping mapKey;

    /**
     * Dimension identifier captured by startWorldLoad; it filters getDimensionWaypoints and is
     * hashed into the tile folder name.
     */
    public String dimension = "";
    public String worldName = "";
    public String profile = "default";
    private Component statusMessage = Component.empty();

    /**
     * May name a hidden waypoint or one in another dimension; getSelectedWaypoint then resolves it
     * to null.
     */
    public UUID selectedWaypointId;
    /**
     * Load, close and import assign a new list, so a view from points() keeps reading the list
     * that was current when it was made.
     */
    private List<Waypoint> waypoints = new ArrayList<>();
    private List<Waypoint> dimensionWaypoints = List.of();
    /**
     * Null forces getDimensionWaypoints to filter again on its next call.
     */
    private String cachedDimension;

    /**
     * Compared by reference each tick to notice joining, leaving or switching levels.
     */
    private ClientLevel level;
    /**
     * Null means no world is loaded, which turns addWaypoint, saveWaypoints and importWaypoints
     * into no-ops.
     */
    private Path worldRoot;
    private CompletableFuture<LoadedWorld> loadFuture;
    /**
     * nanoTime of the last preference change; 0 means no save is pending.
     */
    private long saveDeadline;
    private int tickCount;
    /**
     * Reset on each level change; counts toward the 40-tick delay before the update message.
     */
    private int updateDelay;
    private UpdateChecker.UpdateInfo updateInfo;
    /**
     * updateChecked limits the network lookup to one per client run; updateNotified limits the
     * chat message to one.
     */
    private boolean updateChecked;
    private boolean updateNotified;

    // Usado para invalidar o cache de getSelectedWaypoint() quando a lista de waypoints
    // da dimensão muda (novo waypoint, remoção, troca de dimensão) mesmo que o ID selecionado
    // não tenha mudado. Sem isso, uma mudança de lista não seria detectada pela comparação de ID.
    private List<Waypoint> lastDimensionList;
    // Cache do waypoint selecionado resolvido
    private Waypoint selectedWaypoint;

    /**
     * Preferences load first because the update check and the tick handler read them; a failed
     * load keeps the defaults and sets an error status.
     */
    @Override
    public void onInitializeClient() {
        instance = this;
        try {
            preferences = MinimapSettings.load(preferencesPath);
        } catch (Exception error) {
            logError("error_preferences_load", error);
        }

        mapKey = registerMapKey("map", GLFW.GLFW_KEY_M, KeyMapping.Category.register(id("controls")));
        ClientTickEvents.END_CLIENT_TICK.register(this::onClientTick);
        // A failure to edit the server list is logged and swallowed so startup continues, and the
        // update check still runs.
        ClientLifecycleEvents.CLIENT_STARTED.register(client -> {
            try {
                DefaultServers.addDefaultServer(
                        client.gameDirectory.toPath(),
                        client.options.languageCode);
            } catch (IOException | RuntimeException error) {
                LOGGER.warn("Could not initialize the default server; existing list left intact when unreadable", error);
            }
            checkForUpdates();
        });
        // Chunk events only record work in chunkTracker; the tick hands it to the open session.
        ClientChunkEvents.CHUNK_LOAD.register(chunkTracker::onChunkLoaded);
        ClientChunkEvents.CHUNK_UNLOAD.register(chunkTracker::onChunkUnloaded);
        // Registered just before the vanilla chat element in the HUD order.
        HudElementRegistry.attachElementBefore(VanillaHudElements.CHAT,
                id("map"), (graphics, ticks) -> hudRenderer.render(graphics));
        // closeSession and savePreferences run before storageTasks.close, so their final writes
        // are queued while the executor is still open.
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> {
            closeSession();
            savePreferences();
            storageTasks.close();
            hudRenderer.close();
            PlayerPointer.close();
            MapRasterCache.shutdownExecutor();
        });
        LOGGER.info("Atlas Minimap: client-only surface exploration initialized");
    }

    /**
     * For example id("map") gives atlas_minimap:map.
     */
    public static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("atlas_minimap", path);
    }

    /**
     * For name "map" the translation key is key.atlas_minimap.map.
     */
    private KeyMapping registerMapKey(String name, int key, KeyMapping.Category category) {
        return KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.atlas_minimap." + name,
                InputConstants.Type.KEYSYM,
                key,
                category));
    }

    private void onClientTick(Minecraft client) {
        tickCount++;
        // The old session is always closed first; a new load starts only when both a level and a
        // player exist.
        if (client.level != level) {
            closeSession();
            level = client.level;
            updateDelay = 0;
            if (level != null && client.player != null) {
                startWorldLoad(client);
            }
        }
        // Retry path: a level with neither a pending load nor a session gets a fresh load every
        // 100 ticks. This covers a change seen while the player was still null and a load that
        // failed.
        if (level != null && loadFuture == null && atlasSession == null
                && tickCount % 100 == 0) {
            startWorldLoad(client);
        }
        // join cannot block here because isDone is true. A failed load throws from join, is
        // logged, and loadFuture is cleared so the retry above can run.
        if (loadFuture != null && loadFuture.isDone()) {
            try {
                LoadedWorld loaded = loadFuture.join();
                worldRoot = loaded.root;
                waypoints = new ArrayList<>(loaded.points);
                // The new list needs a fresh dimension filter.
                cachedDimension = null;
                profile = loaded.profile;
                // Tiles live under worldRoot/dimensions/<shortHash(dimension)>, with capacity
                // taken from the cacheTiles preference.
                atlasSession = new TileCache(
                        worldRoot.resolve("dimensions").resolve(Hashes.shortHash(dimension)),
                        storageTasks, preferences.cacheTiles);
            } catch (Exception error) {
                logError("error_atlas_open", error);
            }
            loadFuture = null;
        }

        if (atlasSession != null && client.player != null) {
            atlasSession.drainCompletions();
            chunkTracker.update(client, atlasSession, preferences.samples);
            if (tickCount % 100 == 0) {
                atlasSession.saveDirty();
            }
            // Through short-circuiting, updateDelay only counts ticks where info is present and
            // not yet announced. The message therefore appears 40 such ticks after it first can.
            if (!updateNotified && preferences.checkUpdates
                    && updateInfo != null && ++updateDelay >= 40) {
                updateNotified = true;
                announceUpdate(client.player, updateInfo);
            }
        }
        // Debounce: onPreferencesChanged stamps saveDeadline, and the save runs once 0.5 s (500,000,000 ns)
        // have passed. savePreferences resets the stamp to 0, so the save fires only once.
        if (saveDeadline != 0L && System.nanoTime() - saveDeadline > 500_000_000L) {
            savePreferences();
        }
        // Every queued press is drained; presses with no player or with a screen already open are
        // dropped.
        while (mapKey.consumeClick()) {
            if (client.player != null && client.screen == null) {
                client.setScreen(new MapScreen(this));
            }
        }
    }

    /**
     * Reads client state on this thread: dimension, local save path, server IP and display name.
     * The background task then uses only the captured locals to pick the storage key and read
     * waypoints.
     */
    private void startWorldLoad(Minecraft client) {
        dimension = client.level.dimension().identifier().toString();
        Path local = client.getSingleplayerServer() == null
                ? null : client.getSingleplayerServer().getWorldPath(LevelResource.ROOT);
        this.serverIp = client.getCurrentServer() == null ? null : client.getCurrentServer().ip;
        worldName = local != null
                ? local.toAbsolutePath().normalize().getFileName().toString()
                : client.getCurrentServer() != null ? client.getCurrentServer().name : "";
        // A local copy keeps the task on the IP seen now, even if a later load changes the field.
        String serverIp = this.serverIp;
        loadFuture = storageTasks.submit(() -> {
            String key;
            String activeProfile = "default";
            if (local != null) {
                // toRealPath resolves links, so one save reached through different paths gets the
                // same key. A missing path throws and fails the load.
                Path real = local.toRealPath();
                Path id = real.resolve("atlas-world-id.txt");
                String uuid;
                if (Files.exists(id)) {
                    // Parsing and re-printing normalizes the stored id; malformed content throws
                    // and fails the load.
                    uuid = UUID.fromString(Files.readString(id).trim()).toString();
                } else {
                    uuid = UUID.randomUUID().toString();
                    FileIo.write(id, uuid.getBytes(StandardCharsets.UTF_8));
                }
                key = Hashes.localKey(real.toString(), uuid);
            } else if (serverIp == null) {
                // Each such load gets a new random key, so a later load never finds this session's
                // data again.
                key = Hashes.sha256Hex("unidentified-session:" + UUID.randomUUID());
            } else {
                // The pointer file is named from the IP with an empty profile, so it stays the
                // same whatever profile it selects.
                Path profilePath = baseDir.resolve("profiles").resolve(Hashes.serverKey(serverIp, "") + ".txt");
                if (Files.exists(profilePath)) {
                    activeProfile = Files.readString(profilePath).trim();
                }
                key = Hashes.serverKey(serverIp, activeProfile);
            }
            Path root = baseDir.resolve("worlds").resolve(key);
            Path waypointPath = root.resolve("waypoints.atlas-waypoints");
            // A missing waypoint file gives an empty list; an existing one goes through the import
            // size check.
            return new LoadedWorld(root, Files.exists(waypointPath)
                    ? readImportFile(waypointPath) : List.of(), activeProfile);
        });
    }

    /**
     * Clearing loadFuture does not cancel the pending task; its result is ignored because the tick
     * only polls the field.
     */
    private void closeSession() {
        chunkTracker.reset();
        if (atlasSession != null) {
            atlasSession.close();
        }
        atlasSession = null;
        loadFuture = null;
        worldRoot = null;
        waypoints = new ArrayList<>();
        cachedDimension = null;
        selectedWaypointId = null;
        hudRenderer.reset();
    }

    /**
     * Works only while a server IP is known. It queues the profile name write before the new load
     * that reads that file, then reopens the session.
     */
    public void openProfile(String value) {
        if (serverIp == null) {
            setStatus("profile_multiplayer");
            return;
        }
        String name = value.trim();
        // For example a blank name or one of 49 characters is refused.
        if (name.isBlank() || name.length() > 48) {
            setStatus("profile_invalid");
            return;
        }
        Path profile = baseDir.resolve("profiles").resolve(Hashes.serverKey(serverIp, "") + ".txt");
        storageTasks.submit(() -> {
            FileIo.write(profile, name.getBytes(StandardCharsets.UTF_8));
            return null;
        });
        closeSession();
        startWorldLoad(Minecraft.getInstance());
        setStatus("profile_opened", name);
    }

    /**
     * Null when the client reports no current server.
     */
    private String serverIp;

    /**
     * Each change restarts the 0.5 s debounce. Cache capacity applies at once, and the update
     * check is a no-op after the first lookup.
     */
    public void onPreferencesChanged() {
        saveDeadline = System.nanoTime();
        if (atlasSession != null) {
            atlasSession.setCapacity(preferences.cacheTiles);
        }
        if (preferences.checkUpdates) {
            checkForUpdates();
        }
    }

    /**
     * Hides fetched info once the user turns checks off.
     */
    public UpdateChecker.UpdateInfo getUpdateInfo() {
        return preferences.checkUpdates ? updateInfo : null;
    }

    /**
     * The flag is set before the async lookup, so repeated calls start only one. Missing mod
     * metadata gives an empty version string. A null result leaves updateInfo unchanged, and a
     * non-null one is stored on the client thread.
     */
    public void checkForUpdates() {
        if (!preferences.checkUpdates || updateChecked) {
            return;
        }
        updateChecked = true;
        String currentVersion = FabricLoader.getInstance().getModContainer("atlas_minimap")
                .map(container -> container.getMetadata().getVersion().getFriendlyString()).orElse("");
        String currentMc = FabricLoader.getInstance().getModContainer("minecraft")
                .map(container -> container.getMetadata().getVersion().getFriendlyString()).orElse("");
        UpdateLookup.checkForUpdate(currentVersion, currentMc, LOGGER)
                .thenAccept(result -> {
                    if (result != null) {
                        Minecraft.getInstance().execute(() -> updateInfo = result);
                    }
                });
    }

    /**
     * The & 0xFFFFFF mask drops the alpha byte, so accent 0xFF3A7BD5 colors the link 0x3A7BD5.
     * URI.create throws on a url that is not a valid URI.
     */
    private void announceUpdate(LocalPlayer player, UpdateChecker.UpdateInfo result) {
        URI uri = URI.create(result.url());
        MutableComponent link = AtlasText.translatable("update_chat_link")
                .withStyle(style -> style.withColor(preferences.accent & 0xFFFFFF)
                        .withUnderlined(true)
                        .withClickEvent(new ClickEvent.OpenUrl(uri))
                        .withHoverEvent(new HoverEvent.ShowText(
                                AtlasText.translatable("update_hover", result.url()))));
        sendMessage(player, AtlasText.translatable("update_chat",
                result.latestVersion(), link));
    }

    private static void sendMessage(LocalPlayer player, Component message) {
        player.sendSystemMessage(message);
    }

    /**
     * Clearing the stamp first stops the tick debounce from firing again. Serializing on the
     * calling thread fixes the bytes to the current preferences before the write is queued.
     */
    public void savePreferences() {
        saveDeadline = 0L;
        try {
            byte[] data = preferences.serialize();
            storageTasks.submit(() -> {
                FileIo.write(preferencesPath, data);
                return null;
            });
        } catch (Exception error) {
            logError("error_preferences_save", error);
        }
    }

    public List<Waypoint> points() {
        return Collections.unmodifiableList(waypoints);
    }

    /**
     * Stream.toList gives an unmodifiable list, kept until the dimension string differs from
     * cachedDimension or that field is cleared.
     */
    public List<Waypoint> getDimensionWaypoints() {
        if (!dimension.equals(cachedDimension)) {
            dimensionWaypoints = waypoints.stream()
                    .filter(value -> value.dimension().equals(dimension))
                    .toList();
            cachedDimension = dimension;
        }
        return dimensionWaypoints;
    }

    public Waypoint getSelectedWaypoint() {
        // Invalida o cache se a seleção OU a lista de waypoints da dimensão mudou.
        // getDimensionWaypoints() retorna a mesma instância até a lista ser recalculada,
        // de modo que basta comparar referências para detectar uma lista nova.
        List<Waypoint> dimensionList = getDimensionWaypoints();
        if (!Objects.equals(lastSelectedId, selectedWaypointId)
                || lastDimensionList != dimensionList) {
            lastSelectedId = selectedWaypointId;
            lastDimensionList = dimensionList;
            // Only a visible waypoint in the current dimension resolves; otherwise the result is
            // null while the id stays set.
            selectedWaypoint = dimensionList.stream()
                    .filter(value -> value.visible() && value.id().equals(selectedWaypointId))
                    .findFirst()
                    .orElse(null);
        }
        return selectedWaypoint;
    }

    // Usado para rastrear a seleção anterior e evitar lookup quando não há mudança
    private UUID lastSelectedId;

    public void selectWaypoint(Waypoint waypoint) {
        selectedWaypointId = WaypointMath.idIfDifferent(selectedWaypointId, waypoint);
    }

    /**
     * Replacing an existing id moves the entry to the end and keeps the count. With the limit
     * reached, only a new id throws, carrying a translated message. The added waypoint becomes
     * selected.
     */
    public void addWaypoint(Waypoint waypoint) {
        if (worldRoot == null) {
            return;
        }
        boolean replaces = waypoints.stream().anyMatch(value -> value.id().equals(waypoint.id()));
        if (!replaces && waypoints.size() >= WaypointIo.maxWaypoints) {
            throw new IllegalArgumentException(
                    AtlasText.translate("waypoint_limit", WaypointIo.maxWaypoints));
        }
        waypoints.removeIf(value -> value.id().equals(waypoint.id()));
        waypoints.add(waypoint);
        selectedWaypointId = waypoint.id();
        saveWaypoints();
    }

    /**
     * An id that is not present still causes a rewrite of the file.
     */
    public void removeWaypoint(UUID id) {
        waypoints.removeIf(value -> value.id().equals(id));
        if (id.equals(selectedWaypointId)) {
            selectedWaypointId = null;
        }
        saveWaypoints();
    }

    /**
     * The dimension cache is cleared before the worldRoot check. Encoding on the calling thread
     * snapshots the list before the async write.
     */
    private void saveWaypoints() {
        cachedDimension = null;
        if (worldRoot == null) {
            return;
        }
        Path destination = worldRoot.resolve("waypoints.atlas-waypoints");
        byte[] data = WaypointIo.encode(waypoints);
        storageTasks.submit(() -> {
            FileIo.write(destination, data);
            return null;
        });
    }

    /**
     * Works without a world; the list is then empty. The file name uses epoch milliseconds, and
     * the outcome is reported on the client thread.
     */
    public void exportWaypoints() {
        byte[] data = WaypointIo.encode(waypoints);
        Path destination = baseDir.resolve("exports")
                .resolve("atlas-" + System.currentTimeMillis() + ".atlas-waypoints");
        storageTasks.submit(() -> {
            FileIo.write(destination, data);
            return null;
        }).whenComplete((ignored, error) -> Minecraft.getInstance().execute(() -> {
            if (error == null) {
                setStatus("export_success", destination.toString());
            } else {
                logError("error_export", error);
            }
        }));
    }

    /**
     * The world root is captured up front. A result that arrives after that world closed, or after
     * another world loaded, is discarded rather than merged into the wrong list.
     */
    public void importWaypoints(Path source) {
        Path expectedWorld = worldRoot;
        if (expectedWorld == null) {
            return;
        }
        storageTasks.submit(() -> readImportFile(source))
                .whenComplete((imported, error) -> Minecraft.getInstance().execute(() -> {
                    if (!expectedWorld.equals(worldRoot)) {
                        return;
                    }
                    if (error != null) {
                        logError("error_import", error);
                    } else {
                        try {
                            // The list is assigned only if merge returns; an exception leaves it
                            // unchanged and is logged.
                            waypoints = WaypointIo.merge(waypoints, imported);
                            saveWaypoints();
                            // Reports the size of the imported file, not how many entries were
                            // new.
                            setStatus("import_success", imported.size());
                        } catch (Exception mergeError) {
                            logError("error_import", mergeError);
                        }
                    }
                }));
    }

    private static List<Waypoint> readImportFile(Path path) throws IOException {
        // maxImportBytes is 512 KiB. The size is checked before reading, so an oversized file is
        // never loaded into memory.
        if (Files.size(path) > WaypointIo.maxImportBytes) {
            throw new IOException("Import exceeds 512 KiB");
        }
        return WaypointIo.decode(Files.readAllBytes(path));
    }

    /**
     * An empty name, with no local save and no server data, shows the translated multiplayer
     * label.
     */
    public String getWorldName() {
        return worldName.isEmpty() ? AtlasText.translate("multiplayer") : worldName;
    }

    public void setStatus(String key, Object... arguments) {
        statusMessage = AtlasText.translatable(key, arguments);
    }

    /**
     * While lastError is non-empty, the storage error replaces any other status.
     */
    public String getStatusText() {
        return storageTasks.lastError.isEmpty()
                ? statusMessage.getString() : AtlasText.translate("error_storage");
    }

    /**
     * The status shows the key's translation with no arguments, while the log gets the full
     * exception.
     */
    private void logError(String userKey, Throwable error) {
        setStatus(userKey);
        LOGGER.error("Atlas operation failed: {}", userKey, error);
    }

    /**
     * Carries the background load's results to the tick that adopts them.
     */
    private record LoadedWorld(Path root, List<Waypoint> points, String profile) {}
}
