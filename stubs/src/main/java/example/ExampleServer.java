// Example server: plays the Minecraft server's part for this mod and no more. It starts the mod
// named by the "server" entrypoint of fabric.mod.json, starts with the run directory given first,
// lets each further player (name@ip) join in order, then disconnect in the same order, and stops.
package example;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.mojang.authlib.GameProfile;
import net.fabricmc.api.DedicatedServerModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.server.MinecraftServer;

public final class ExampleServer {
    private ExampleServer() {
    }

    public static void main(String[] args) throws Exception {
        // A server shows its mods' log; mvn -q would otherwise hide the mod's INFO lines.
        System.setProperty("org.slf4j.simpleLogger.log.SimpleEventLogger", "info");
        String json;
        try (InputStream in = ExampleServer.class.getResourceAsStream("/fabric.mod.json")) {
            json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Matcher entrypoint = Pattern.compile("\"server\"\\s*:\\s*\\[\\s*\"([^\"]+)\"").matcher(json);
        if (!entrypoint.find()) throw new IllegalStateException("fabric.mod.json names no server entrypoint");
        ((DedicatedServerModInitializer) Class.forName(entrypoint.group(1)).getDeclaredConstructor().newInstance())
                .onInitializeServer();

        MinecraftServer server = new MinecraftServer(Path.of(args.length > 0 ? args[0] : "run"));
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
        List<class_3244> players = new ArrayList<>();
        for (int i = 1; i < args.length; i++) {
            int at = args[i].indexOf('@');
            String name = args[i].substring(0, at);
            // An offline-mode server derives the UUID from the name, so a name always gets the same one.
            UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
            class_3244 handler = new class_3244(new class_3222(new GameProfile(uuid, name),
                    args[i].substring(at + 1)));
            players.add(handler);
            ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(handler, null, server);
        }
        for (class_3244 handler : players) {
            ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(handler, server);
        }
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server);
    }
}
