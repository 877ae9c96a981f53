/*
 * Keeps a bounded in-memory cache of map tiles, with one file per tile in a directory. A
 * background index scan first finds which tile files exist, and until tick installs that index no
 * tile is created or loaded. Reads and paints go through loadTile, which returns a resident tile,
 * makes a blank tile for a key with no file, or starts an async load that tick installs later.
 * saveDirtyTiles writes snapshots in the background and tick records the results. visibleTiles
 * marks the tiles around the view as protected, which steers both eviction paths.
 */
package dev.melrenex.core;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

public final class Atlas implements AutoCloseable {
    private final Path directory;
    private final TaskRunner executor;
    /**
     * Access-ordered (third argument true), so each get moves a tile to the end and iteration
     * starts from the least recently used tile; both eviction paths rely on this order.
     */
    private final LinkedHashMap<Long, MapTile> tiles = new LinkedHashMap<>(64, 0.75f, true);
    /**
     * In-flight async loads by packed key; at most 8 are started at once, and tick moves finished
     * ones into tiles.
     */
    private final Map<Long, CompletableFuture<MapTile>> loading = new HashMap<>();
    /**
     * System.nanoTime deadline before which a key whose load failed is not loaded again; tick
     * prunes entries whose deadline has passed.
     */
    private final Map<Long, Long> retryAfter = new HashMap<>();
    /**
     * Writes started by saveDirtyTiles whose outcome tick has not yet recorded on the tile.
     */
    private final List<PendingWrite> pendingWrites = new ArrayList<>();
    private final Callable<Set<Long>> indexScan;
    private CompletableFuture<Set<Long>> indexFuture;
    private long indexStarted = System.nanoTime();
    /**
     * Keys with a tile file found by the index scan, plus keys created in memory since; null until
     * tick installs the first successful scan.
     */
    private Set<Long> knownKeys;
    private boolean closed;
    private int maxTiles;
    private final long maxBytes;
    /**
     * Last known estimated size of each tile that was loaded or evicted, so visibleTiles can
     * budget for tiles that are not resident.
     */
    private final Map<Long, Long> evictedSizes = new HashMap<>();
    /**
     * Keys chosen by the last visibleTiles call, ordered from the view center outward; loadTile
     * never evicts them and tick evicts them last.
     */
    private Set<Long> protectedKeys = Set.of();
    /**
     * Increases on index arrival, load install, eviction and pixel change, so a caller can compare
     * values to notice that the atlas changed.
     */
    public long changeCount;

    /**
     * Ties a background write to its tile and to the revision its snapshot captured, so tick can
     * mark exactly that revision as saved.
     */
    private record PendingWrite(MapTile tile, long revision, CompletableFuture<Void> future) {
    }

    public Atlas(Path directory, TaskRunner executor, int maxTiles) {
        // The default byte budget is 64 MiB; at 32,768 bytes for a tile with an empty palette that
        // is 2,048 tiles, above the 512-tile cap, so the tile count limits first unless palettes
        // grow.
        this(directory, executor, maxTiles, 64L * 1024 * 1024);
    }

    Atlas(Path directory, TaskRunner executor, int maxTiles, long maxBytes) {
        this.maxBytes = maxBytes;
        this.directory = directory;
        this.executor = executor;
        // Capacity is clamped to 32..512 tiles, so 10 becomes 32 and 1000 becomes 512.
        this.maxTiles = Math.clamp(maxTiles, 32, 512);
        // The scan is kept as a callable so tick can submit it again after a failure.
        this.indexScan = () -> {
            Set<Long> keys = new HashSet<>();
            // A missing directory gives an empty set rather than a failure, so a new atlas starts
            // with no known tiles.
            if (Files.isDirectory(directory))
                try (Stream<Path> paths = Files.list(directory)) {
                    paths.forEach(p -> {
                        String n = p.getFileName().toString();
                        // Only names such as "3_-7.atlas" count: an optional minus and one to six
                        // digits per coordinate; other files are ignored.
                        if (n.matches("-?[0-9]{1,6}_-?[0-9]{1,6}\\.atlas")) {
                            // Dropping the six characters of ".atlas" leaves "3_-7", which splits
                            // into 3 and -7 and packs to the key for tile (3, -7).
                            String[] xz = n.substring(0, n.length() - 6).split("_");
                            keys.add(MapTile.packKey(Integer.parseInt(xz[0]), Integer.parseInt(xz[1])));
                        }
                    });
                }
            return keys;
        };
        this.indexFuture = executor.submit(indexScan);
    }

    private Path tilePath(int x, int z) {
        return directory.resolve(x + "_" + z + ".atlas");
    }

    public int size() {
        return tiles.size();
    }

    /**
     * Counts nonzero colors in resident tiles only; clearPixel stores 0 and setColor always stores
     * an opaque value, so cleared pixels are never counted.
     */
    public long countOpaquePixels() {
        long count = 0;
        for (MapTile tile : tiles.values())
            for (int i = 0; i < MapTile.TILE_AREA; i++)
                if (tile.color(i) != 0)
                    count++;
        return count;
    }

    public int loadingCount() {
        return loading.size();
    }

    /**
     * Recomputed by walking every resident tile on each call, so the value follows evictions and
     * palette growth at once.
     */
    public long estimatedBytes() {
        long total = 0;
        for (MapTile tile : tiles.values())
            total += tile.estimatedBytes();
        return total;
    }

    /**
     * Uses the same 32..512 clamp as the constructor; a lower capacity takes effect through tick's
     * eviction, which skips dirty and saving tiles.
     */
    public void setCapacity(int capacity) {
        maxTiles = Math.clamp(capacity, 32, 512);
    }

    public MapTile getTile(int x, int z) {
        return loadTile(x, z, true);
    }

    /**
     * Returns a resident tile, or null while the tile cannot be served yet. For a key with no
     * file, createMissing decides whether a blank tile is made. A stored tile is never returned on
     * its first request; it is queued for an async load that tick installs, so callers keep
     * retrying.
     */
    private MapTile loadTile(int x, int z, boolean createMissing) {
        if (closed) {
            return null;
        }
        long key = MapTile.packKey(x, z);
        // The get also marks the tile as most recently used in the access-ordered map.
        MapTile loaded = tiles.get(key);
        if (loaded != null) {
            return loaded;
        }
        if (knownKeys == null)
            return null; // no create before the index is ready
        if (!createMissing && !knownKeys.contains(key))
            return null;
        // For stored tiles, this gives up early while 8 loads run, while this key is already
        // loading or while its backoff is running, so no tile is evicted for a load that cannot
        // start.
        if (knownKeys.contains(key)) {
            if (loading.size() >= 8 || loading.containsKey(key)
                    || retryAfter.getOrDefault(key, 0L) > System.nanoTime())
                return null;
        }
        // When full, this evicts at most one tile per call: the least recently used tile that is
        // not protected, not dirty and not being saved. If none qualifies, nothing is evicted and
        // the checks below refuse the request.
        if (tiles.size() + loading.size() >= maxTiles || estimatedBytes() >= maxBytes)
            for (Iterator<Map.Entry<Long, MapTile>> it = tiles.entrySet().iterator(); it.hasNext();) {
                Map.Entry<Long, MapTile> eldest = it.next();
                MapTile candidate = eldest.getValue();
                if (!protectedKeys.contains(eldest.getKey()) && !candidate.isDirty() && !candidate.saving) {
                    evictedSizes.put(eldest.getKey(), candidate.estimatedBytes());
                    it.remove();
                    changeCount++;
                    break;
                }
            }
        // A key with no file becomes a blank tile only if room remains after eviction, and adding
        // it to knownKeys makes visibleTiles and clearPixel treat it as stored from then on.
        // Example: with maxTiles 32, 31 resident tiles and 1 running load, 31 + 1 = 32 blocks
        // creation unless the eviction freed a slot.
        if (!knownKeys.contains(key)) {
            if (createMissing && tiles.size() + loading.size() < maxTiles && estimatedBytes() < maxBytes) {
                MapTile tile = new MapTile(x, z);
                tiles.put(key, tile);
                knownKeys.add(key);
                return tile;
            }
            return null;
        }
        // Every limit is checked again because the eviction above may have freed nothing; the file
        // is read off-thread and the result waits in loading until tick installs it.
        if (loading.size() < 8 && !loading.containsKey(key) && tiles.size() + loading.size() < maxTiles
                && estimatedBytes() < maxBytes && retryAfter.getOrDefault(key, 0L) <= System.nanoTime())
            loading.put(key, executor.submit(() -> TileCodec.load(tilePath(x, z), x, z)));
        return null;
    }

    /**
     * Must be called regularly: it is the only place that installs the index, finished loads and
     * write results, and it enforces the tile and byte limits.
     */
    public void tick() {
        // While the index task has not succeeded, knownKeys stays null and no tile is created or
        // loaded; a failed index task runs again 30 s after its last try.
        if (knownKeys == null && indexFuture.isDone() && !indexFuture.isCompletedExceptionally()) {
            // join does not block here because isDone was checked and the future did not fail.
            knownKeys = indexFuture.join();
            changeCount++;
        }
        if (knownKeys == null && indexFuture.isCompletedExceptionally()
                && System.nanoTime() - indexStarted > 30_000_000_000L) {
            indexStarted = System.nanoTime();
            indexFuture = executor.submit(indexScan);
        }
        for (Iterator<Map.Entry<Long, CompletableFuture<MapTile>>> it = loading.entrySet().iterator(); it.hasNext();) {
            var entry = it.next();
            if (!entry.getValue().isDone())
                continue; // loads finish off-thread, installed here
            try {
                MapTile loaded = entry.getValue().join();
                // The put makes the fresh tile the most recently used, so it is the last candidate
                // for eviction.
                tiles.put(entry.getKey(), loaded);
                evictedSizes.put(entry.getKey(), loaded.estimatedBytes());
                changeCount++;
            } catch (Exception exception) {
                // The key stays in knownKeys, so loadTile still treats it as stored and refuses it
                // until the deadline passes.
                retryAfter.put(entry.getKey(), System.nanoTime() + 30_000_000_000L); // 30s backoff
            }
            // Removing both successes and failures frees a load slot for loadTile.
            it.remove();
        }
        for (Iterator<PendingWrite> writes = pendingWrites.iterator(); writes.hasNext();) {
            PendingWrite write = writes.next();
            if (!write.future.isDone())
                continue;
            // Only a successful write marks its snapshot's revision as saved. If the tile changed
            // during the write, changeCount is already past that revision and the tile stays
            // dirty. A failed write leaves savedRevision alone, so a later saveDirtyTiles
            // schedules the tile again.
            if (!write.future.isCompletedExceptionally())
                write.tile.savedRevision = write.revision;
            // Clearing saving makes the tile eligible again for eviction and for a new save.
            write.tile.saving = false;
            writes.remove();
        }
        // This runs when loadTile's single eviction has not kept up, or when setCapacity or
        // palette growth pushed the cache over its limits.
        if (tiles.size() > maxTiles || estimatedBytes() > maxBytes) {
            long bytes = estimatedBytes();
            List<Long> order = new ArrayList<>(tiles.keySet());
            order.removeIf(protectedKeys::contains); // unprotected tiles are evicted first
            List<Long> protectedFirst = new ArrayList<>(protectedKeys);
            Collections.reverse(protectedFirst);
            order.addAll(protectedFirst); // then protected ones, farthest from the view center first
            // Dirty and saving tiles are skipped, so the cache can stay over budget until their
            // writes finish; with maxTiles 32 and 40 resident tiles of which 36 are dirty, only
            // the 4 clean ones go.
            for (Long k : order) {
                if (tiles.size() <= maxTiles && bytes <= maxBytes)
                    break;
                MapTile eldest = tiles.get(k);
                if (eldest != null && !eldest.isDirty() && !eldest.saving) {
                    evictedSizes.put(k, eldest.estimatedBytes());
                    // bytes is tracked locally by subtracting each evicted estimate instead of
                    // being recomputed.
                    bytes -= eldest.estimatedBytes();
                    tiles.remove(k);
                    changeCount++;
                }
            }
        }
        // Drops backoff entries whose deadline has passed; loadTile treats a missing entry as no
        // delay.
        retryAfter.entrySet().removeIf(entry -> entry.getValue() < System.nanoTime());
    }

    /**
     * x and z are world pixel coordinates; floorDiv keeps negative ones in the right tile, so x =
     * -1 falls in tile -1 rather than 0. The lookup may create a blank tile or start a load.
     */
    public boolean paint(int x, int z, int y, int color) {
        MapTile tile = getTile(Math.floorDiv(x, MapTile.TILE_SIZE), Math.floorDiv(z, MapTile.TILE_SIZE));
        if (tile == null)
            return false; // not resident yet, so the caller retries
        if (tile.setColor(x, z, y, color))
            changeCount++;
        return true;
    }

    public boolean paintPattern(int x, int z, int y, MapSurface surface) {
        MapTile tile = getTile(Math.floorDiv(x, MapTile.TILE_SIZE), Math.floorDiv(z, MapTile.TILE_SIZE));
        // Once the byte budget is used up, only a tile with no unsaved changes accepts a pattern;
        // dirty tiles cannot be evicted, so growing their palettes would keep the budget exceeded.
        if (tile == null || estimatedBytes() >= maxBytes && tile.isDirty())
            return false; // palette work needs budget
        if (tile.setPattern(x, z, y, surface))
            changeCount++;
        return true;
    }

    public boolean clearPixel(int x, int z) {
        // Before the index is ready, it cannot tell whether a stored tile exists, so it asks the
        // caller to retry.
        if (knownKeys == null)
            return false;
        int tileX = Math.floorDiv(x, MapTile.TILE_SIZE), tileZ = Math.floorDiv(z, MapTile.TILE_SIZE);
        if (!knownKeys.contains(MapTile.packKey(tileX, tileZ)))
            return true; // nothing stored means already clean
        // createMissing false means that clearing never creates a tile.
        MapTile tile = loadTile(tileX, tileZ, false);
        if (tile == null)
            return false;
        if (tile.clearPixel(x, z))
            changeCount++;
        return true;
    }

    /**
     * Starts background writes for up to 8 dirty tiles that are not already saving; the check
     * breaks at the ninth such tile, and the rest wait for a later call.
     */
    public void saveDirtyTiles() {
        int scheduled = 0;
        for (MapTile tile : tiles.values())
            if (tile.isDirty() && !tile.saving) {
                if (scheduled++ >= 8)
                    break; // keep snapshot copies bounded
                // The snapshot copies the arrays, so edits made while the write runs neither reach
                // the file nor clear the dirty state; setting saving blocks a second write and
                // eviction until tick records the result.
                MapTile.TileSnapshot snapshot = tile.snapshot();
                tile.saving = true;
                pendingWrites.add(new PendingWrite(tile, snapshot.revision(),
                        executor.submit(() -> {
                            FileStore.write(tilePath(snapshot.x(), snapshot.z()), TileCodec.encode(snapshot));
                            return null;
                        })));
            }
    }

    /**
     * Returns the resident tiles within halfDiagonal blocks of (x, z), ordered from the center
     * tile outward. It also makes those keys the protected set and starts loads for stored tiles
     * that are not resident. Only tiles that are resident or have a file are considered, so
     * viewing empty ground creates nothing.
     */
    public Map<Long, MapTile> visibleTiles(double x, double z, double halfDiagonal) {
        Map<Long, MapTile> view = new LinkedHashMap<>();
        Set<Long> ordered = new LinkedHashSet<>();
        // Example: x = 100, z = -10 and halfDiagonal = 200 give tiles -2..4 in x and -4..2 in z
        // around center tile (1, -1), so reach is 3 rings.
        int minX = (int) Math.floor((x - halfDiagonal) / MapTile.TILE_SIZE);
        int maxX = (int) Math.floor((x + halfDiagonal) / MapTile.TILE_SIZE);
        int minZ = (int) Math.floor((z - halfDiagonal) / MapTile.TILE_SIZE);
        int maxZ = (int) Math.floor((z + halfDiagonal) / MapTile.TILE_SIZE);
        int centerX = (int) Math.floor(x / MapTile.TILE_SIZE);
        int centerZ = (int) Math.floor(z / MapTile.TILE_SIZE);
        int reach = Math.min(64,
                Math.max(Math.max(maxX - centerX, centerX - minX), Math.max(maxZ - centerZ, centerZ - minZ)));
        // Each ring is the square border at distance ring from the center: the full top and bottom
        // rows first, then the left and right columns without their corners; ring 0 is the center
        // tile alone.
        for (int ring = 0; ring <= reach; ring++) {
            for (int offset = -ring; offset <= ring; offset++) {
                collectTile(ordered, centerX + offset, centerZ - ring, minX, maxX, minZ, maxZ);
                if (ring > 0)
                    collectTile(ordered, centerX + offset, centerZ + ring, minX, maxX, minZ, maxZ);
            }
            for (int offset = -ring + 1; offset < ring; offset++) {
                collectTile(ordered, centerX - ring, centerZ + offset, minX, maxX, minZ, maxZ);
                collectTile(ordered, centerX + ring, centerZ + offset, minX, maxX, minZ, maxZ);
            }
            // Stops at maxTiles - 16 keys, leaving 16 slots of slack; with maxTiles 32 at most 16
            // keys are kept.
            if (ordered.size() >= maxTiles - 16)
                break;
        }
        long budget = 0; // drop keys once three quarters of the byte budget is used
        Iterator<Long> keysIterator = ordered.iterator();
        while (keysIterator.hasNext()) {
            long visibleKey = keysIterator.next();
            MapTile visible = tiles.get(visibleKey);
            // A tile that is not resident is costed at its last known size, or at min(512 KiB,
            // maxBytes / 8), which is 512 KiB for the default 64 MiB budget.
            budget += visible == null
                    ? evictedSizes.getOrDefault(visibleKey, Math.min(512L * 1024, maxBytes / 8))
                    : visible.estimatedBytes();
            // Keys run from the center outward and the sum only grows, so every key from the first
            // one that crosses 3/4 of maxBytes (48 MiB by default) is dropped, outermost tiles
            // included.
            if (budget > maxBytes * 3 / 4)
                keysIterator.remove();
        }
        // Protection covers only the trimmed set, so the dropped outer keys become ordinary
        // eviction candidates.
        protectedKeys = ordered;
        for (long key : ordered) {
            // Splits the high and low 32 bits back into tile coordinates; only stored tiles are
            // loaded, and each missing one may start an async load.
            MapTile found = loadTile((int) (key >> 32), (int) key, false);
            if (found != null)
                view.put(key, found);
        }
        return view;
    }

    /**
     * Adds a key only if it lies inside the bounds, the cap is not yet reached, and the tile is
     * resident or known to have a file.
     */
    private void collectTile(Set<Long> ordered, int x, int z, int minX, int maxX, int minZ, int maxZ) {
        if (x < minX || x > maxX || z < minZ || z > maxZ || ordered.size() >= maxTiles - 16)
            return;
        long key = MapTile.packKey(x, z);
        if (tiles.containsKey(key) || knownKeys != null && knownKeys.contains(key))
            ordered.add(key);
    }

    @Override
    public void close() {
        // A repeated close returns at once, and loadTile returns null from the first close on.
        if (closed)
            return;
        closed = true;
        // Dirty tiles are snapshotted before the maps are cleared, including tiles whose earlier
        // write is still running.
        List<MapTile.TileSnapshot> dirty = tiles.values().stream().filter(MapTile::isDirty).map(MapTile::snapshot)
                .toList();
        executor.submit(() -> { // flush all, keep going past one failure
            // The last IOException is rethrown only after every snapshot has been tried.
            IOException error = null;
            for (MapTile.TileSnapshot tile : dirty)
                try {
                    FileStore.write(tilePath(tile.x(), tile.z()), TileCodec.encode(tile));
                } catch (IOException exception) {
                    error = exception;
                }
            if (error != null)
                throw error;
            return null;
        });
        // The tiles and pending state are dropped without waiting for the flush task.
        tiles.clear();
        loading.clear();
        pendingWrites.clear();
        retryAfter.clear();
    }
}
