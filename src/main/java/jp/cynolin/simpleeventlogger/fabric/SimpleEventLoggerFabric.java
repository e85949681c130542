/*
 * Fabric dedicated-server initializer that creates an AuditLogger once the server has started,
 * stops it when the server is stopping, and forwards each player join and disconnect to it. The
 * four callbacks share the audit field, which stays null until SERVER_STARTED runs, so every other
 * callback checks it first.
 */
package jp.cynolin.simpleeventlogger.fabric;

import java.net.InetSocketAddress;

import jp.cynolin.simpleeventlogger.common.AuditLogger;

import net.fabricmc.api.DedicatedServerModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fabric entry point. Wires server lifecycle, join and disconnect
 * callbacks around the shared {@link AuditLogger}.
 */
public final class SimpleEventLoggerFabric implements DedicatedServerModInitializer {

    private static final Logger LOGGER = LoggerFactory.getLogger("SimpleEventLogger");

    private AuditLogger audit;

    @Override
    public void onInitializeServer() {
        ServerLifecycleEvents.SERVER_STARTED.register(server -> {
            // The directory is built by resolving "config" and then "SimpleEventLogger" against
            // the path from method_3831, and the logger's info and warn output goes through
            // LOGGER.
            this.audit = new AuditLogger(server.method_3831().resolve("config").resolve("SimpleEventLogger"),
                    LOGGER::info, LOGGER::warn);
            this.audit.start();
        });

        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            if (this.audit != null) {
                // The null check covers a server that stops before SERVER_STARTED has run.
                this.audit.stop();
            }
        });

        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            if (this.audit != null) {
                // createUnresolved does no DNS lookup, and port 0 is just a placeholder.
                this.audit.recordJoin(handler.field_14140.method_5845(),
                        handler.field_14140.method_7334().getName(),
                        InetSocketAddress.createUnresolved(handler.field_14140.method_14209(), 0));
            }
        });

        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            if (this.audit != null) {
                this.audit.recordQuit(handler.field_14140.method_5845(),
                        handler.field_14140.method_7334().getName(),
                        InetSocketAddress.createUnresolved(handler.field_14140.method_14209(), 0));
            }
        });
    }
}
