// Stand-in for the host (Minecraft): only the members the mod calls.
package net.minecraft.client.server;

import java.nio.file.Path;
import net.minecraft.world.level.storage.LevelResource;

/** The singleplayer world's folder. */
public final class IntegratedServer {
    private final Path worldDir;

    public IntegratedServer(Path worldDir) { this.worldDir = worldDir; }

    public Path getWorldPath(LevelResource resource) { return worldDir.resolve(resource.id()); }
}
