/*
 * Draws a map view into a GUI rectangle from a texture rendered on a background thread. drawRaster
 * picks up a finished render and decides whether the shown texture is stale. If it is, it
 * snapshots nearby tiles and submits a render of an oversized, unrotated area to one shared
 * worker, throttled by rate. The texture is then drawn scaled, rotated and offset to match the
 * live view, and clipped to a rectangle or a circle, so small pans, zooms and turns reuse an old
 * render. Pixel arrays alternate between spareBuffer and previousPixels, and reset or close drop
 * all render state.
 */
package dev.melrenex.fabric;

import dev.melrenex.core.Atlas;
import dev.melrenex.core.MapRasterizer;
import dev.melrenex.core.MapTile;
import dev.melrenex.core.MapView;
import dev.melrenex.core.TileCache;
import dev.melrenex.core.ViewSnapper;
import dev.melrenex.fabric.screen.MatrixUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;

public final class MinimapRaster implements AutoCloseable {
	/**
	 * One worker and a queue of two are shared by every instance. When the queue is full, submit
	 * throws RejectedExecutionException, and the daemon thread does not keep the JVM alive.
	 */
	private static final ThreadPoolExecutor rasterExecutor = new ThreadPoolExecutor(
			1, 1, 0, TimeUnit.SECONDS, new ArrayBlockingQueue<>(2), runnable -> {
				Thread thread = new Thread(runnable, "Atlas raster");
				thread.setDaemon(true);
				return (thread);
			});
	private final class_2960 textureId;
	private final FrameRenderer overlay;
	private class_1043 texture;
	private int textureWidth;
	private int textureHeight;
	/**
	 * previousPixels holds the array of the shown result, and spareBuffer holds the one the next
	 * render writes into; uploadResult swaps them.
	 */
	private int[] previousPixels;
	private int[] spareBuffer;
	private long lastSubmitNanos;
	private RasterResult current;
	private Future<RasterResult> pending;
	private Atlas source;
	/**
	 * Handed to the worker with each render and replaced on reset.
	 */
	private TileCache rasterState = new TileCache();
	/**
	 * Tile snapshots kept across renders, keyed like the atlas tile map and refreshed only when a
	 * tile's revision changes.
	 */
	private final Map<Long, MapTile.TileSnapshot> tileImages = new HashMap<>();
	private MapView view;
	public long lastRasterNanos;
	public long rasterCount;
	public long textureVersion;
	public long lastDrawNanos;

	private record RenderRequest(int width, int height, double logicalWidth, double logicalHeight,
	                             int viewportW, int viewportH, MapView view, long revision, boolean grid, double opacity) {
	}

	private record RasterResult(int[] pixels, RenderRequest request, long nanos) {
	}

	public MinimapRaster(String name) {
		this.textureId = AtlasClient.identifier("dynamic/" + name);
		this.overlay = new FrameRenderer(name);
	}

	public void draw(class_332 graphics, Atlas atlas, MapView view, int x, int y, int width, int height,
			boolean circular, boolean grid, double opacity, int rate) {
		drawRaster(graphics, atlas, view, x, y, width, height, circular, grid, opacity, rate, 0, 0);
	}

	public void drawRaster(class_332 graphics, Atlas atlas, MapView view, int x, int y,
			int width, int height, boolean circular, boolean grid, double opacity, int rate, double padding, int tint) {
		if (width < 1 || height < 1) {
			return;
		}
		long drawStart = System.nanoTime();
		// A different atlas invalidates every cached render, snapshot and view.
		if (source != atlas) {
			reset();
			source = atlas;
		}
		this.view = view;
		double guiScale = class_310.method_1551().method_22683().method_4495()
				* MatrixUtil.diagonalScale(graphics);
		// Square viewports get a larger margin (1.85 times) than others (1.45), which leaves room
		// for rotation and panning before isReusable rejects the texture.
		boolean round = width == height;
		int requiredLogicalWidth = (int) Math.ceil(width * (round ? 1.85 : 1.45));
		int requiredLogicalHeight = (int) Math.ceil(height * (round ? 1.85 : 1.45));
		// The longer texture side is capped at 2048 pixels. Example: a 100x100 viewport at GUI
		// scale 2 needs 185 logical pixels, so the scale stays 2 and the texture is 370x370. A
		// rectangle 1200 wide needs 1740, so the scale drops to about 1.18.
		double textureScale = Math.min(guiScale, 2048.0 / Math.max(requiredLogicalWidth, requiredLogicalHeight));
		int textureWidth = Math.max(1, (int) Math.ceil(requiredLogicalWidth * textureScale));
		int textureHeight = Math.max(1, (int) Math.ceil(requiredLogicalHeight * textureScale));
		// Only a completed future is read, so get does not block the draw. A failed render is
		// logged and the old texture stays.
		if (pending != null && pending.isDone()) {
			try {
				uploadResult(pending.get());
			} catch (InterruptedException exception) {
				Thread.currentThread().interrupt();

			} catch (ExecutionException exception) {
				AtlasClient.LOGGER.error("Map raster failed", exception.getCause());
			}
			pending = null;
		}
		boolean renderSettingsChanged = current == null || opacity != current.request.opacity
				|| grid != current.request.grid;
		boolean sizeChanged = current == null
				|| current.request.viewportW != width
				|| current.request.viewportH != height
				|| current.request.width != textureWidth
				|| current.request.height != textureHeight;
		// current is dereferenced here only when neither earlier flag is true, and that already
		// implies current is non-null.
		boolean stale = renderSettingsChanged || sizeChanged || current.request.revision != atlas.revision
				|| !isReusable(view, width, height);
		long now = System.nanoTime();
		// At most one render is in flight per instance. Opacity or grid changes submit at once.
		// Other staleness waits for the rate limit: rate 4 allows one submit per 250 ms, and a
		// rate below 1 is treated as 1.
		if (stale && pending == null
				&& (renderSettingsChanged || now - lastSubmitNanos >= 1_000_000_000L / Math.max(1, rate))) {
			MapView rasterView = ViewSnapper.snapView(view, textureScale, textureWidth, textureHeight);
			// Half the logical diagonal converted to blocks, plus eight blocks, so the fetched
			// tiles cover the oversized texture at any rotation.
			double radius = Math.hypot(requiredLogicalWidth, requiredLogicalHeight)
					/ view.pixelsPerBlock() * 0.5 + 8.0;
			Map<Long, MapTile> tiles = atlas.tilesAround(view.x(), view.z(), radius);
			RenderRequest request = new RenderRequest(textureWidth, textureHeight,
					textureWidth / textureScale, textureHeight / textureScale, width, height, rasterView, atlas.revision, grid, opacity);

			// Drops snapshots of tiles no longer in range so the cache follows the current
			// neighbourhood.
			tileImages.keySet().retainAll(tiles.keySet());
			Map<Long, MapTile.TileSnapshot> snapshots = new HashMap<>(tiles.size());
			for (Map.Entry<Long, MapTile> entry : tiles.entrySet()) {
				MapTile tile = entry.getValue();
				MapTile.TileSnapshot image = tileImages.get(entry.getKey());
				if (image == null || image.revision() != tile.revision) {
					image = tile.snapshot();
					tileImages.put(entry.getKey(), image);
				}
				snapshots.put(entry.getKey(), image);
			}
			// A new buffer is allocated when the texture size changes, and also whenever
			// uploadResult has handed back a null previousPixels.
			if (spareBuffer == null || spareBuffer.length != textureWidth * textureHeight) {
				spareBuffer = new int[textureWidth * textureHeight];
			}
			int[] pixels = spareBuffer;
			TileCache cache = rasterState;
			// The worker renders unrotated and in texture pixels; rotation and GUI scale are
			// applied when drawing.
			MapView submittedView = new MapView(
					rasterView.x(), rasterView.z(), rasterView.pixelsPerBlock() * textureScale, 0);
			try {
				pending = rasterExecutor.submit(() -> {
					long startNanos = System.nanoTime();
					MapRasterizer.render(pixels, textureWidth, textureHeight, submittedView, snapshots, false,
							grid, opacity, 0, 0, cache);
					return new RasterResult(pixels, request, System.nanoTime() - startNanos);
				});
				// Only a successful submit resets the throttle. A rejected one leaves pending
				// null, so a later frame tries again.
				lastSubmitNanos = now;
			} catch (RejectedExecutionException exception) {
			}
		}

		if (current != null) {
			MatrixUtil.pushScaled(graphics, x, y, 1 / guiScale);
			int pixelWidth = (int) Math.round(width * guiScale);
			int pixelHeight = (int) Math.round(height * guiScale);
			if (circular) {
				double radius = Math.min(pixelWidth, pixelHeight) * 0.5;
				// Consecutive rows with the same inset share one scissor band, so the texture is
				// drawn once per band rather than once per row.
				for (int pixelY = 0; pixelY < pixelHeight;) {
					int inset = circleRowInset(pixelY, pixelHeight, pixelWidth, radius);
					int rowEnd = pixelY + 1;
					while (rowEnd < pixelHeight && circleRowInset(rowEnd, pixelHeight, pixelWidth, radius) == inset) {
						rowEnd++;
					}
					if (pixelWidth > inset * 2) {
						MatrixUtil.pushScissor(graphics, inset, pixelY, pixelWidth - inset, rowEnd);
						drawTexture(graphics, view, width, height, guiScale);
						graphics.method_44380(); //disableScissor
					}
					pixelY = rowEnd;
				}
			} else {
				MatrixUtil.pushScissor(graphics, 0, 0, pixelWidth, pixelHeight);
				drawTexture(graphics, view, width, height, guiScale);
				graphics.method_44380(); //disableScissor
			}
			MatrixUtil.pop(graphics);
		}

		overlay.draw(graphics, x, y, width, height, guiScale, circular, padding, tint);

		lastDrawNanos = System.nanoTime() - drawStart;
	}

	/**
	 * Returns how many pixels to clip from each side of a row. Example: on a 200x200 disc with
	 * radius 100, row 0 has dy = -99.5, a half width near 9.99 and an inset of 91. Near the middle
	 * the inset is 1, because of the ceiling.
	 */
	private static int circleRowInset(int pixelY, int pixelHeight, int pixelWidth, double radius) {
		double dy = pixelY + 0.5 - pixelHeight * 0.5;
		double halfWidth = Math.sqrt(Math.max(0.0, radius * radius - dy * dy));
		return Math.max(0, (int) Math.ceil(pixelWidth * 0.5 - halfWidth));
	}

	private MapView.MapPoint requestCenterScreen(MapView view) {
		RenderRequest request = current.request;
		return view.screen(request.view.x(), request.view.z());
	}

	/**
	 * The render can be reused while the zoom stays within 0.8 to 1.25 of the render's zoom. In
	 * addition, every viewport corner, rotated into the texture's axes around the render's centre,
	 * must stay inside 88 percent of the texture's scaled half extents.
	 */
	private boolean isReusable(MapView view, int width, int height) {
		if (current == null) {
			return false;
		}
		RenderRequest request = current.request;
		double scaleFactor = view.pixelsPerBlock() / request.view.pixelsPerBlock();
		if (scaleFactor < 0.8 || scaleFactor > 1.25) {
			return false;
		}
		MapView.MapPoint center = requestCenterScreen(view);
		double angle = view.rotation();
		double cosine = Math.cos(angle);
		double sine = Math.sin(angle);
		double halfWidth = request.logicalWidth * scaleFactor * 0.5;
		double halfHeight = request.logicalHeight * scaleFactor * 0.5;
		for (int signX : new int[]{-1, 1}) {
			for (int signY : new int[]{-1, 1}) {
				double pixelX = signX * width * 0.5 - center.x();
				double pixelY = signY * height * 0.5 - center.y();
				if (Math.abs(pixelX * cosine + pixelY * sine) > halfWidth * 0.88
						|| Math.abs(-pixelX * sine + pixelY * cosine) > halfHeight * 0.88) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Transforms apply from the outside in: move to the screen position of the render centre,
	 * scale by the zoom change and GUI scale, rotate by the view, then shift by half the logical
	 * size and scale texture pixels down to logical units.
	 */
	private void drawTexture(class_332 graphics, MapView view, int width, int height, double guiScale) {
		RenderRequest request = current.request;
		MapView.MapPoint center = requestCenterScreen(view);
		double relativeScale = view.pixelsPerBlock() / request.view.pixelsPerBlock();
		MatrixUtil.pushScaled(graphics, (width * 0.5 + center.x()) * guiScale,
				(height * 0.5 + center.y()) * guiScale, relativeScale * guiScale);
		MatrixUtil.rotate2(graphics, view.rotation());
		MatrixUtil.pushScaled(graphics, -request.logicalWidth * 0.5, -request.logicalHeight * 0.5,
				request.logicalWidth / request.width);
		fillTexture(graphics, 0, 0, request.width, request.height);
		MatrixUtil.pop(graphics);
		MatrixUtil.pop(graphics);
	}

	private void uploadResult(RasterResult result) {
		int width = result.request.width;
		int height = result.request.height;
		int[] pixels = result.pixels;
		class_1043 uploadTexture = texture;
		// The existing texture is refilled when the size matches. Otherwise a new one is made, and
		// it is registered under the same id after the old registration is released.
		if (uploadTexture == null || textureWidth != width || textureHeight != height) {
			uploadTexture = new class_1043(() -> "Atlas viewport",
					new class_1011(width, height, true));
		}
		class_1011 image = uploadTexture.method_4525();
		for (int pixelY = 0; pixelY < height; pixelY++) {
			for (int pixelX = 0; pixelX < width; pixelX++) {
				image.method_61941(
						pixelX, pixelY, pixels[pixelY * width + pixelX]);
			}
		}
		uploadTexture.method_4524();
		if (uploadTexture != texture) {
			if (texture != null) {
				class_310.method_1551().method_1531().method_4615(textureId);
			}
			texture = uploadTexture;
			class_310.method_1551().method_1531().method_4616(textureId, texture);
			textureWidth = width;
			textureHeight = height;
			// textureVersion counts texture replacements, while rasterCount counts every upload.
			textureVersion++;
		}
		// The array just shown becomes previousPixels, and the one shown before becomes the next
		// render target, so the next render writes into a different array from current's.
		spareBuffer = previousPixels;
		previousPixels = result.pixels;
		current = result;
		lastRasterNanos = result.nanos;
		rasterCount++;
	}

	private void fillTexture(class_332 graphics, int x, int y, int width, int height) {
		graphics.method_70845(textureId,
				x, y, x + width, y + height,
				0.0f, 1.0f, 0.0f, 1.0f);
	}

	private static int argbToAbgr(int argb) {
		return argb & 0xFF00FF00 | (argb >>> 16) & 0xFF | (argb & 0xFF) << 16;
	}

	public MapView orCurrentView(MapView fallback) {
		return view == null ? fallback : view;
	}

	/**
	 * Before the first draw and after reset, both conversions return the point (0, 0).
	 */
	public MapView.MapPoint screenOf(double x, double z) {
		return view == null ? new MapView.MapPoint(0, 0) : view.screen(x, z);
	}

	public MapView.MapPoint worldOf(double x, double z) {
		return view == null ? new MapView.MapPoint(0, 0) : view.world(x, z);
	}

	public boolean hasResult() {
		return current != null;
	}

	/**
	 * cancel(false) does not interrupt a render already running. Its result is discarded because
	 * pending is cleared, and a fresh TileCache keeps later renders off the cache that task holds.
	 */
	public void reset() {
		if (pending != null) {
			pending.cancel(false);
			pending = null;
		}
		spareBuffer = null;
		previousPixels = null;
		current = null;
		tileImages.clear();
		rasterState = new TileCache();
		view = null;
	}

	/**
	 * Stops the worker for every instance. Submits after this are rejected, and drawRaster skips
	 * them without reporting anything.
	 */
	public static void shutdownExecutor() {
		rasterExecutor.shutdown();
	}

	@Override
	public void close() {
		// Besides resetting render state, releases the overlay and the registered texture.
		reset();
		overlay.close();
		if (texture != null) {
			class_310.method_1551().method_1531().method_4615(textureId);
			texture = null;
		}
	}
}
