package net.minecraft;

import com.google.common.collect.LinkedHashMultimap;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.PropertyMap;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.server.MinecraftServer;

/** Stand-in for Minecraft's player manager: the online players, joining and leaving, and re-sending state. */
public class class_3324 {
	private final MinecraftServer server;
	private final Map<String, class_3222> players = new LinkedHashMap<>();
	private int nextEntityId;

	public class_3324(MinecraftServer server) {
		this.server = server;
	}

	/** The online players. */
	public List<class_3222> method_14571() {
		return new ArrayList<>(players.values());
	}

	/** The online player with this real name, or null. */
	public class_3222 player(String name) {
		return players.get(name);
	}

	/** A client connects in offline mode, as on a real server. */
	public class_3222 join(String name) {
		UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
		class_3218 world = server.world;
		class_3222 player = new class_3222(world, ++nextEntityId, new GameProfile(uuid, name, new PropertyMap(LinkedHashMultimap.create())));
		List<class_3222> others = method_14571();
		players.put(name, player);
		class_2703 joiner = class_2703.method_43886(List.of(player));
		players.values().forEach(online -> online.field_13987.method_14364(joiner));
		if (!others.isEmpty()) {
			player.field_13987.method_14364(class_2703.method_43886(others));
		}
		world.method_14178().field_17254.track(player, players.values());
		ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(player.field_13987, null, server);
		return player;
	}

	/** A client disconnects. */
	public void leave(String name) {
		class_3222 player = players.remove(name);
		player.removed = true;
		class_7828 removal = new class_7828(List.of(player.method_5667()));
		players.values().forEach(online -> online.field_13987.method_14364(removal));
		server.world.method_14178().field_17254.untrack(player, players.values());
	}

	/** Sends the world info (time, weather, border). */
	public void method_14606(class_3222 player, class_3218 world) {
		player.field_13987.method_14364("world info");
	}

	/** Sends the command tree: the root commands this player may use. */
	public void method_14576(class_3222 player) {
		player.field_13987.method_14364("commands " + server.dispatcher.usable(player.commandSource()));
	}

	/** Sends the player's status (operator level). */
	public void method_14594(class_3222 player) {
		player.field_13987.method_14364("player status");
	}

	/** Sends the player's status effects. */
	public void method_60598(class_3222 player) {
		player.field_13987.method_14364("status effects");
	}
}
