// Stand-in for the Minecraft server: only its run directory.
package net.minecraft.server;

import java.nio.file.Path;

public class MinecraftServer {
    private final Path runDirectory;

    public MinecraftServer(Path runDirectory) {
        this.runDirectory = runDirectory;
    }

    /** The server's run directory. */
    public Path method_3831() {
        return runDirectory;
    }
}
