package com.solrezo.randomnick;

import com.solrezo.randomnick.mixin.EntityTrackerAccess;
import com.solrezo.randomnick.mixin.ServerChunkLoadingManagerAccessor;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2703;
import net.minecraft.class_2724;
import net.minecraft.class_2748;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.class_3324;
import net.minecraft.class_3898;
import net.minecraft.class_7828;
import net.minecraft.server.MinecraftServer;

/**
 * Owns every active nickname, makes a change visible to the online players and
 * persists the nicknames to {@code nicknames.json}.
 *
 * <p>A nick is made visible by re-sending the player's tab list entry, making
 * every other player stop and restart tracking the player's entity, and
 * respawning the player in place on their own client. See
 * {@link #refresh(class_3222)}.
 */
public class NickManager {
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	/**
	 * The stored map is keyed by UUID strings, so each key is a plain JSON object key.
	 */
	private static final Type STORAGE_TYPE = new TypeToken<HashMap<String, NickData>>() {
	}.getType();

	/**
	 * Invariant: whenever an entry here changes, the same UUID must be removed from profileCache,
	 * or nickedProfile keeps serving the old profile.
	 */
	private final Map<UUID, NickData> nicks = new ConcurrentHashMap<>();
	/** Built profiles of nicked players, keyed by their UUID. */
	private final Map<UUID, GameProfile> profileCache = new ConcurrentHashMap<>();

	private final SkinFetcher skinFetcher = new SkinFetcher();
	private final Random random = new Random();
	private final NickConfig config;

	public NickManager(NickConfig config) {
		this.config = config;
		load();
	}

	public NickConfig config() {
		return config;
	}

	public Optional<NickData> get(UUID uuid) {
		return Optional.ofNullable(nicks.get(uuid));
	}

	public boolean isNicked(UUID uuid) {
		return nicks.containsKey(uuid);
	}

	/**
	 * The profile everyone <em>else</em> should see for a nicked player. Returns
	 * {@code null} when the player isn't nicked, meaning "send the real profile".
	 */
	public GameProfile nickedProfile(GameProfile real) {
		NickData data = nicks.get(real.id());
		if (data == null) {
			return null;
		}
		// The first call builds and caches the profile from the real profile passed in. Later
		// calls return that cached copy until apply or clear removes it.
		return profileCache.computeIfAbsent(real.id(), uuid -> data.applyTo(real));
	}

	public Optional<SkinFetcher.Skin> randomSkin() {
		return skinFetcher.randomSkin(config.skinDonors);
	}

	// ---- random nicknames ---------------------------------------------------

	/** A nickname of at most 16 characters, preferably not one shown by an online player. */
	public String randomNickname(MinecraftServer server) {
		// Each candidate costs one pass over the online players, so this is at most 40 passes
		// before uniqueness is dropped.
		for (int attempt = 0; attempt < 40; attempt++) {
			String candidate = buildNickname();
			if (isAvailable(server, candidate)) {
				return candidate;
			}
		}
		// Give up on uniqueness after 40 attempts.
		return buildNickname();
	}

	/**
	 * Example: "Crimson" + "Drifter" + "42" gives "CrimsonDrifter42", exactly 16 characters. With
	 * randomDigits = 5, "CrimsonDrifter12345" is cut to "CrimsonDrifter12", which loses three
	 * digits.
	 */
	private String buildNickname() {
		String prefix = pick(config.prefixes, "Random");
		String suffix = pick(config.suffixes, "Player");
		StringBuilder name = new StringBuilder(prefix).append(suffix);
		// A negative randomDigits counts as zero. Digits are independent, so leading zeros like
		// "07" occur.
		for (int i = 0; i < Math.max(0, config.randomDigits); i++) {
			name.append(random.nextInt(10));
		}
		// 16 characters is the player name limit. Truncation may make two different rolls
		// identical.
		if (name.length() > 16) {
			name.setLength(16);
		}
		return name.toString();
	}

	/**
	 * A null or empty list from the config falls back to the fixed word instead of throwing.
	 */
	private String pick(List<String> options, String fallback) {
		if (options == null || options.isEmpty()) {
			return fallback;
		}
		return options.get(random.nextInt(options.size()));
	}

	private boolean isAvailable(MinecraftServer server, String candidate) {
		for (class_3222 player : server.method_3760().method_14571()) {
			// Names differing only in case count as taken. Nicked players are compared by
			// nickname, everyone else by real name.
			if (displayedName(player).equalsIgnoreCase(candidate)) {
				return false;
			}
		}
		return true;
	}

	private String displayedName(class_3222 player) {
		return get(player.method_5667()).map(NickData::nickname).orElse(player.method_7334().name());
	}

	// ---- applying -----------------------------------------------------------

	/** Nicks {@code player} with {@code data} and makes the change visible to everyone. */
	public void apply(class_3222 player, NickData data) {
		// Store the data and drop the cached profile before refresh, so anything calling
		// nickedProfile while packets are re-sent builds from the new data. Saving comes last.
		nicks.put(player.method_5667(), data);
		profileCache.remove(player.method_5667());
		refresh(player);
		save();
	}

	/** Restores {@code player} to their real identity. Returns whether they were nicked. */
	public boolean clear(class_3222 player) {
		// Not nicked: nothing is refreshed or saved.
		if (nicks.remove(player.method_5667()) == null) {
			return false;
		}
		profileCache.remove(player.method_5667());
		refresh(player);
		save();
		return true;
	}

	/**
	 * Re-sends {@code player}'s identity to every online player, including
	 * themselves, so name and skin change at once.
	 */
	public void refresh(class_3222 player) {
		class_3218 world = player.method_51469();
		MinecraftServer server = world.method_8503();
		// A snapshot, so both loops below see the same players.
		List<class_3222> online = List.copyOf(server.method_3760().method_14571());
		// Each client gets the removal before the add. In the other order the entry would end up
		// removed.
		class_7828 remove = new class_7828(List.of(player.method_5667()));
		class_2703 add = class_2703.method_43886(List.of(player));

		// Replace the player's tab list entry on every client.
		for (class_3222 other : online) {
			other.field_13987.method_14364(remove);
			other.field_13987.method_14364(add);
		}

		// Make every other player stop and restart tracking the entity so it is
		// spawned again with the new profile.
		class_3898 manager = world.method_14178().field_17254;
		Object tracker = ((ServerChunkLoadingManagerAccessor) manager).randomnick$getEntityTrackers()
				.get(player.method_5628());
		// With no tracker for this entity, get returns null and re-tracking is skipped, but the
		// tab list and self-respawn still happen.
		if (tracker instanceof EntityTrackerAccess access) {
			for (class_3222 other : online) {
				// The player's own view is handled by respawnClientSide.
				if (other != player) {
					// Stopping first makes the following update start tracking afresh instead of
					// leaving the existing tracking in place.
					access.randomnick$stopTracking(other);
					access.randomnick$updateTrackedStatus(other);
				}
			}
		}

		respawnClientSide(player, world, server);
	}

	/**
	 * Respawns the player in place on their own client so they see their new
	 * identity too, then re-sends the state the respawn resets on the client.
	 */
	private void respawnClientSide(class_3222 player, class_3218 world, MinecraftServer server) {
		class_3244 handler = player.field_13987;
		// The respawn packet must go first. Every call after it re-sends state that the respawn
		// resets on the client.
		handler.method_14364(new class_2724(
				player.method_52374(world),
				(byte) 3
		));
		handler.method_14363(player.method_23317(), player.method_23318(), player.method_23321(), player.method_36454(), player.method_36455());
		class_3324 playerManager = server.method_3760();
		playerManager.method_14606(player, world);
		playerManager.method_14576(player);
		playerManager.method_14594(player);
		playerManager.method_60598(player);
		player.method_7355();
		handler.method_14364(new class_2748(player.field_7510, player.field_7495, player.field_7520));
		player.method_34225();
	}

	// ---- persistence --------------------------------------------------------

	private Path storagePath() {
		return FabricLoader.getInstance().getConfigDir().resolve(RandomNick.MOD_ID).resolve("nicknames.json");
	}

	private void load() {
		// With persistence off, an existing nicknames.json is ignored.
		if (!config.persistNicknames) {
			return;
		}
		Path path = storagePath();
		if (!Files.exists(path)) {
			return;
		}
		try {
			Map<String, NickData> stored = GSON.fromJson(Files.readString(path), STORAGE_TYPE);
			if (stored == null) {
				return;
			}
			// A malformed key skips only that entry. Any other read or parse error is logged and
			// nothing is rethrown, so the constructor always finishes.
			stored.forEach((uuid, data) -> {
				try {
					nicks.put(UUID.fromString(uuid), data);
				} catch (IllegalArgumentException ignored) {
					RandomNick.LOGGER.warn("Skipping malformed uuid {} in {}", uuid, path);
				}
			});
		} catch (IOException | RuntimeException e) {
			RandomNick.LOGGER.error("Could not read {}", path, e);
		}
	}

	public void save() {
		// With persistence off, nothing is written and any existing file stays as it was.
		if (!config.persistNicknames) {
			return;
		}
		Path path = storagePath();
		Map<String, NickData> stored = new HashMap<>();
		// The whole file is rewritten from the current map on every apply, clear and server stop.
		nicks.forEach((uuid, data) -> stored.put(uuid.toString().toLowerCase(Locale.ROOT), data));
		try {
			Files.createDirectories(path.getParent());
			Files.writeString(path, GSON.toJson(stored, STORAGE_TYPE));
		} catch (IOException e) {
			RandomNick.LOGGER.error("Could not write {}", path, e);
		}
	}
}
