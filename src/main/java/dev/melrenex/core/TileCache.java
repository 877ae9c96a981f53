/*
 * Keeps an access-ordered set of resident tiles, loading them from per-tile ".atlas" files and
 * saving edits back through an AsyncDiskExecutor. Lookups and edits never wait: a missing tile
 * gives null or false while a load is queued. drainCompletions must be called repeatedly to
 * install finished index scans, loads and saves, and to evict clean tiles past the tile or byte
 * budget. tilesAround records the visible tiles so eviction spares them, and a bounded store of
 * color copies outlives eviction. revision rises on each change a caller may need to react to.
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

public final class TileCache implements AutoCloseable {
  /**
   * Captures the revision of the snapshot being written, so an edit made during the write still
   * leaves the tile dirty.
   */
  private record SaveTask(Tile tile, long revision, CompletableFuture<Void> future) { }

  private final Path directory;
  private final AsyncDiskExecutor executor;
  /**
   * Uses access order: get and put move a key to the end, so iteration starts at the least
   * recently used tile.
   */
  private final LinkedHashMap<Long, Tile> tiles = new LinkedHashMap<>(64, 0.75f, true);
  /**
   * At most 8 loads are in flight, and each key appears once until drainCompletions removes it.
   */
  private final Map<Long, CompletableFuture<Tile>> loading = new HashMap<>();
  /**
   * Maps a key to a System.nanoTime deadline; a failed load is not retried before it.
   */
  private final Map<Long, Long> retryAfter = new HashMap<>();
  private final List<SaveTask> saves = new ArrayList<>();
  private final Callable<Set<Long>> indexScan;
  private CompletableFuture<Set<Long>> indexFuture;
  private long indexStarted = System.nanoTime();
  /**
   * Holds the keys of tiles on disk or created in memory. It is null until the first index scan
   * completes, and lookups return null until then.
   */
  private Set<Long> knownKeys;
  private boolean closed;
  private int capacity;
  private final long maxBytes;
  /**
   * Last known memoryUsage of tiles no longer resident, which tilesAround uses to estimate the
   * cost of a request.
   */
  private final Map<Long, Long> evictedSizes = new HashMap<>();
  private final LinkedHashMap<Long, Tile.ColorSnapshot> snapshots =
      new LinkedHashMap<>(64, 0.75f, true);
  private static final int MAX_SNAPSHOTS = 1024;
  /**
   * Keys requested by the latest tilesAround call, in center-outward order.
   */
  private Set<Long> visibleKeys = Set.of();

  public long revision;

  public TileCache(Path directory, AsyncDiskExecutor executor, int capacity) {
    this(directory, executor, capacity, 64L * 1024 * 1024);
  }

  TileCache(Path directory, AsyncDiskExecutor executor, int capacity, long maxBytes) {
    this.maxBytes = maxBytes;
    this.directory = directory;

    this.executor = executor;
    // Capacity is kept within 32..512 tiles; for example, 10 becomes 32.
    this.capacity = Math.clamp(capacity, 32, 512);
    this.indexScan = () -> {
      Set<Long> keys = new HashSet<>();
      if (Files.isDirectory(directory)) {
        try (var stream = Files.list(directory)) {
          stream.forEach(path -> {
            String name = path.getFileName().toString();
            // Only names like "-3_12.atlas" are indexed, giving key(-3, 12); other files are
            // ignored.
            if (!name.matches("-?[0-9]{1,6}_-?[0-9]{1,6}\\.atlas")) {
              return;
            }
            String[] parts = name.substring(0, name.length() - ".atlas".length()).split("_");
            keys.add(Tile.key(Integer.parseInt(parts[0]), Integer.parseInt(parts[1])));
          });
        }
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
   * Counts non-zero colors by visiting all 4096 pixels of every resident tile.
   */
  public long pixelCount() {
    long count = 0L;
    for (Tile tile : tiles.values()) {
      for (int index = 0; index < Tile.TILE_AREA; index++) {
        if (tile.color(index) != 0) {
          count++;
        }
      }
    }
    return count;
  }

  public int loadingCount() {
    return loading.size();
  }

  public long memoryUsage() {
    long memoryUsage = 0L;
    for (Tile tile : tiles.values()) {
      memoryUsage += tile.memoryUsage();
    }
    return memoryUsage;
  }

  public void setCapacity(int capacity) {
    int clamped = Math.clamp(capacity, 32, 512);
    if (this.capacity == clamped) {
      return;
    }
    this.capacity = clamped;
    // No eviction happens here; drainCompletions trims the cache to the new size later.
    revision++;
  }

  public Tile getTile(int tileX, int tileZ) {
    return getOrLoad(tileX, tileZ, true);
  }

  private Tile getOrLoad(int tileX, int tileZ, boolean allowCreate) {
    if (closed) {
      return null;
    }
    long key = Tile.key(tileX, tileZ);
    Tile resident = tiles.get(key);
    if (resident != null) {
      return resident;
    }
    if (knownKeys == null) {
      return null;
    }
    // With allowCreate false, a key with nothing on disk or in memory gives null without creating
    // a tile.
    if (!allowCreate && !knownKeys.contains(key)) {
      return null;
    }
    // A known tile cannot be queued now when 8 loads are running, it is already loading, or it is
    // still inside its retry window.
    if (knownKeys.contains(key)
        && (loading.size() >= 8
            || loading.containsKey(key)
            || retryAfter.getOrDefault(key, 0L) > System.nanoTime())) {
      return null;
    }
    // Frees at most one slot per call. Visible, dirty and saving tiles are kept, and each evicted
    // tile leaves a color copy behind.
    if (tiles.size() + loading.size() >= capacity || memoryUsage() >= maxBytes) {
      // Evict the least recently used tile that is neither visible, dirty nor being saved.
      for (Iterator<Map.Entry<Long, Tile>> iterator = tiles.entrySet().iterator();
          iterator.hasNext(); ) {
        Map.Entry<Long, Tile> entry = iterator.next();
        Tile candidate = entry.getValue();
        if (!visibleKeys.contains(entry.getKey()) && !candidate.isDirty() && !candidate.saving) {
          snapshotTile(candidate);
          evictedSizes.put(entry.getKey(), candidate.memoryUsage());
          iterator.remove();
          revision++;
          break;
        }
      }
    }
    if (!knownKeys.contains(key)) {

      // A new empty tile is added to knownKeys, so later lookups treat it as existing.
      if (allowCreate && tiles.size() + loading.size() < capacity && memoryUsage() < maxBytes) {
        Tile tile = new Tile(tileX, tileZ);
        tiles.put(key, tile);
        knownKeys.add(key);
        return tile;
      }
      return null;
    }
    // Queues the load only if it fits. This call still returns null, and drainCompletions installs
    // the tile later.
    if (loading.size() < 8
        && !loading.containsKey(key)
        && tiles.size() + loading.size() < capacity
        && memoryUsage() < maxBytes
        && retryAfter.getOrDefault(key, 0L) <= System.nanoTime()) {
      loading.put(key, executor.submit(() -> TileCodec.load(tilePath(tileX, tileZ), tileX, tileZ)));
    }
    return null;
  }

  public void drainCompletions() {
    boolean saved = false;
    if (knownKeys == null && indexFuture.isDone() && !indexFuture.isCompletedExceptionally()) {
      knownKeys = indexFuture.join();
      revision++;
    }
    // The 30 s wait is measured from when the failed scan was started.
    if (knownKeys == null && indexFuture.isCompletedExceptionally()
        && System.nanoTime() - indexStarted > 30_000_000_000L) {
      // The executor has reported the failed scan; like a failed load, it runs again after 30 s.
      indexStarted = System.nanoTime();
      indexFuture = executor.submit(indexScan);
    }
    for (Iterator<Map.Entry<Long, CompletableFuture<Tile>>> iterator =
        loading.entrySet().iterator();
        iterator.hasNext(); ) {
      Map.Entry<Long, CompletableFuture<Tile>> entry = iterator.next();
      if (!entry.getValue().isDone()) {
        continue;
      }
      try {
        // join throws for a failed load, so the catch sets a retry deadline 30 s ahead instead of
        // installing anything.
        Tile tile = entry.getValue().join();
        tiles.put(entry.getKey(), tile);
        // Dropping the old copy first forces a fresh one from the loaded tile.
        snapshots.remove(entry.getKey());
        snapshotTile(tile);
        evictedSizes.put(entry.getKey(), tile.memoryUsage());
        revision++;
      } catch (Exception ignored) {
        retryAfter.put(entry.getKey(), System.nanoTime() + 30_000_000_000L);
      }
      iterator.remove();
    }
    for (Iterator<SaveTask> iterator = saves.iterator(); iterator.hasNext(); ) {
      SaveTask save = iterator.next();
      if (!save.future.isDone()) {
        continue;
      }
      if (!save.future.isCompletedExceptionally()) {
        // On success, the snapshot's revision is marked as saved. Edits made during the write keep
        // the tile dirty, so saved is true only when the tile is now clean.
        save.tile.savedRevision = save.revision;
        if (!save.tile.isDirty()) {
          saved = true;
        }
      }
      // saving is cleared even on failure, so the next saveDirty schedules the tile again.
      save.tile.saving = false;
      iterator.remove();
    }
    if (tiles.size() > capacity || memoryUsage() > maxBytes) {
      long residentBytes = memoryUsage();
      List<Long> candidates = new ArrayList<>();
      for (long key : tiles.keySet()) {
        if (!visibleKeys.contains(key)) {
          candidates.add(key);
        }
      }

      // Visible tiles are tried last and reversed, so the ones added farthest from the center are
      // evicted first.
      List<Long> protectedKeys = new ArrayList<>(visibleKeys);
      Collections.reverse(protectedKeys);
      candidates.addAll(protectedKeys);
      for (long key : candidates) {
        if (tiles.size() <= capacity && residentBytes <= maxBytes) {
          break;
        }
        Tile tile = tiles.get(key);
        if (tile == null || tile.isDirty() || tile.saving) {
          continue;
        }
        snapshotTile(tile);
        evictedSizes.put(key, tile.memoryUsage());
        residentBytes -= tile.memoryUsage();
        tiles.remove(key);
        revision++;
      }
    }
    // A completed save or an expired retry window can let a missing visible tile load now. In that
    // case revision is bumped to prompt another request.
    boolean released = retryAfter.entrySet().removeIf(entry -> entry.getValue() < System.nanoTime());
    if ((saved || released)
        && visibleKeys.stream().anyMatch(key -> !tiles.containsKey(key))) {
      revision++;
    }
  }

  public boolean setColor(int x, int z, int height, int color) {
    Tile tile = getTile(Math.floorDiv(x, Tile.TILE_SIZE), Math.floorDiv(z, Tile.TILE_SIZE));
    // Not resident yet (a load may now be queued), so false tells the caller to retry.
    if (tile == null) {
      return false;
    }
    if (tile.setColor(x, z, height, color)) {
      revision++;
    }
    return true;
  }

  public boolean setPatch(int x, int z, int height, Palette pattern) {
    Tile tile = getTile(Math.floorDiv(x, Tile.TILE_SIZE), Math.floorDiv(z, Tile.TILE_SIZE));
    // Patterns can grow the palette, so a tile with unsaved edits takes no more once the cache is
    // at its byte budget.
    if (tile == null || (memoryUsage() >= maxBytes && tile.isDirty())) {
      return false;
    }
    if (tile.setPattern(x, z, height, pattern)) {
      revision++;
    }
    return true;
  }

  public boolean clearPixel(int x, int z) {
    // Before the index is known, false asks the caller to retry.
    if (knownKeys == null) {
      return false;
    }
    int tileX = Math.floorDiv(x, Tile.TILE_SIZE);
    int tileZ = Math.floorDiv(z, Tile.TILE_SIZE);
    if (!knownKeys.contains(Tile.key(tileX, tileZ))) {
      // No tile exists for this pixel, so there is nothing to clear.
      return true;
    }
    // Loads the tile but never creates one just to clear a pixel.
    Tile tile = getOrLoad(tileX, tileZ, false);
    if (tile == null) {
      return false;
    }
    if (tile.clearPixel(x, z)) {
      revision++;
    }
    return true;
  }

  public void saveDirty() {
    int scheduled = 0;
    for (Tile tile : tiles.values()) {
      // scheduled++ runs only for dirty, idle tiles, so at most 8 new saves start per call; the
      // rest wait for later calls.
      if (tile.isDirty() && !tile.saving && scheduled++ < 8) {
        // The snapshot is taken on the calling thread, so the background write sees a fixed copy
        // while edits continue.
        Tile.TileSnapshot snapshot = tile.toSnapshot();
        tile.saving = true;
        saves.add(new SaveTask(tile, snapshot.revision(), executor.submit(() -> {
          FileIo.write(
              tilePath(snapshot.x(), snapshot.z()),
              TileCodec.encode(snapshot));
          return null;
        })));
      }
    }
  }

  public Map<Long, Tile> tilesAround(double centerX, double centerZ, double radius) {
    Map<Long, Tile> result = new LinkedHashMap<>();
    Set<Long> requested = new LinkedHashSet<>();
    int minTileX = (int) Math.floor((centerX - radius) / Tile.TILE_SIZE);
    int maxTileX = (int) Math.floor((centerX + radius) / Tile.TILE_SIZE);
    int minTileZ = (int) Math.floor((centerZ - radius) / Tile.TILE_SIZE);
    int maxTileZ = (int) Math.floor((centerZ + radius) / Tile.TILE_SIZE);
    int currentX = (int) Math.floor(centerX / Tile.TILE_SIZE);
    int currentZ = (int) Math.floor(centerZ / Tile.TILE_SIZE);
    // The ring count is the farthest distance from the center tile to any bound, capped at 64.
    int maxRing = Math.min(64,
        Math.max(
            Math.max(maxTileX - currentX, currentX - minTileX),
            Math.max(maxTileZ - currentZ, currentZ - minTileZ)));

    // Collect tiles in rings spreading outward from the center tile.
    for (int ring = 0; ring <= maxRing; ring++) {
      // Ring r covers a square perimeter: the full top and bottom rows here, then the side columns
      // without corners. Ring 0 adds only the center.
      for (int dx = -ring; dx <= ring; dx++) {
        addIfInBounds(requested, currentX + dx, currentZ - ring,
            minTileX, maxTileX, minTileZ, maxTileZ);
        if (ring > 0) {
          addIfInBounds(requested, currentX + dx, currentZ + ring,
              minTileX, maxTileX, minTileZ, maxTileZ);
        }
      }
      for (int dz = -ring + 1; dz < ring; dz++) {
        addIfInBounds(requested, currentX - ring, currentZ + dz,
            minTileX, maxTileX, minTileZ, maxTileZ);
        addIfInBounds(requested, currentX + ring, currentZ + dz,
            minTileX, maxTileX, minTileZ, maxTileZ);
      }

      // Stops once capacity − 16 keys are requested (16 for capacity 32). addIfInBounds enforces
      // the same cap.
      if (requested.size() >= capacity - 16) {
        break;
      }
    }

    long requiredBytes = 0L;
    for (Iterator<Long> iterator = requested.iterator(); iterator.hasNext(); ) {
      long coordinate = iterator.next();
      Tile resident = tiles.get(coordinate);
      // An unknown size is guessed as the smaller of 512 KiB and an eighth of maxBytes, which is
      // 512 KiB at the default 64 MiB.
      requiredBytes += resident == null
          ? evictedSizes.getOrDefault(coordinate, Math.min(512 * 1024L, maxBytes / 8L))
          : resident.memoryUsage();
      // Once the running total passes three quarters of maxBytes (48 MiB by default), this key and
      // every later key are dropped, since the total only grows.
      if (requiredBytes > maxBytes * 3L / 4L) {
        iterator.remove();
      }
    }
    // The visible set is stored before loading, so eviction inside getOrLoad below spares these
    // tiles.
    visibleKeys = requested;
    for (long coordinate : requested) {
      // The upper half of the key is x, and the int cast keeps the lower half as z.
      Tile tile = getOrLoad((int) (coordinate >> 32), (int) coordinate, false);
      if (tile != null) {
        result.put(coordinate, tile);
      }
    }
    return result;
  }

  private void addIfInBounds(
      Set<Long> result, int tileX, int tileZ, int minTileX, int maxTileX, int minTileZ, int maxTileZ) {
    if (tileX < minTileX || tileX > maxTileX
        || tileZ < minTileZ || tileZ > maxTileZ
        || result.size() >= capacity - 16) {
      return;
    }
    long key = Tile.key(tileX, tileZ);
    // Only tiles that exist in memory or on disk are requested, so empty areas are skipped.
    if (tiles.containsKey(key) || knownKeys != null && knownKeys.contains(key)) {
      result.add(key);
    }
  }

  private void snapshotTile(Tile tile) {
    long key = Tile.key(tile.tileX, tile.tileZ);
    Tile.ColorSnapshot snapshot = snapshots.get(key);
    // Copies the arrays only when the tile has changed since the stored copy.
    if (snapshot == null || snapshot.revision() != tile.revision) {
      snapshots.put(key, tile.toColorSnapshot());
    }
    while (snapshots.size() > MAX_SNAPSHOTS) {
      snapshots.remove(snapshots.keySet().iterator().next());
    }
  }

  public Map<Long, Tile.ColorSnapshot> snapshotsNear(double centerX, double centerZ, double radius) {
    // Refreshes the copies of all resident tiles so the results reflect current edits.
    for (Tile tile : tiles.values()) {
      snapshotTile(tile);
    }

    Map<Long, Tile.ColorSnapshot> result = new HashMap<>();
    int minTileX = (int) Math.floor((centerX - radius) / Tile.TILE_SIZE);
    int maxTileX = (int) Math.floor((centerX + radius) / Tile.TILE_SIZE);
    int minTileZ = (int) Math.floor((centerZ - radius) / Tile.TILE_SIZE);
    int maxTileZ = (int) Math.floor((centerZ + radius) / Tile.TILE_SIZE);
    // Lookups are kept out of this loop, because in an access-ordered map get reorders entries and
    // would break the iteration.
    for (Map.Entry<Long, Tile.ColorSnapshot> entry : snapshots.entrySet()) {
      long key = entry.getKey();
      int tileX = (int) (key >> 32);
      int tileZ = (int) key;
      if (tileX < minTileX || tileX > maxTileX || tileZ < minTileZ || tileZ > maxTileZ) {
        continue;
      }
      result.put(key, entry.getValue());
    }
    // Touch the returned entries so they move to the most recently used end.
    for (long key : result.keySet()) {
      snapshots.get(key);
    }
    return result;
  }

  @Override
  public void close() {
    if (closed) {
      return;
    }
    closed = true;
    // Dirty tiles are snapshotted here, before the maps are cleared below.
    List<Tile.TileSnapshot> dirtySnapshots = tiles.values().stream()
        .filter(Tile::isDirty)

        .map(Tile::toSnapshot)
        .toList();
    executor.submit(() -> {
      IOException error = null;
      // Each file is attempted even after one fails, and the last IOException is rethrown to fail
      // the executor task.
      for (Tile.TileSnapshot snapshot : dirtySnapshots) {
        try {
          FileIo.write(
              tilePath(snapshot.x(), snapshot.z()),
              TileCodec.encode(snapshot));
        } catch (IOException exception) {
          error = exception;
        }
      }
      if (error != null) {
        throw error;
      }
      return null;
    });
    // Pending loads and saves are forgotten. Because closed is set, later lookups return null.
    tiles.clear();
    snapshots.clear();
    loading.clear();
    saves.clear();
    retryAfter.clear();
  }
}
