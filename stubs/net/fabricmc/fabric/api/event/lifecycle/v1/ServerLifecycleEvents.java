package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;

/** Stand-in for Fabric API's server lifecycle events: SERVER_STOPPING fires on stop. */
public final class ServerLifecycleEvents {
	public static final Event<ServerStopping> SERVER_STOPPING = new Event<>(listeners -> server ->
			listeners.forEach(listener -> listener.onServerStopping(server)));

	public interface ServerStopping {
		void onServerStopping(MinecraftServer server);
	}
}
