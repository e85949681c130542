// Stand-in for Fabric Loader's server entrypoint type; the real one comes with the server.
package net.fabricmc.api;

public interface DedicatedServerModInitializer {
    void onInitializeServer();
}
