/*
 * Holds only the server and chunk manager.
 */
package net.minecraft;

import net.minecraft.server.MinecraftServer;

/** Stand-in for Minecraft's server world. */
public class class_3218 {
	private final MinecraftServer server;
	private final class_3215 chunkManager = new class_3215();

	public class_3218(MinecraftServer server) {
		this.server = server;
	}

	public MinecraftServer method_8503() {
		return server;
	}

	public class_3215 method_14178() {
		return chunkManager;
	}
}
