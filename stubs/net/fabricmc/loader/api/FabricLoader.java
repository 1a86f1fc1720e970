package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.fabricmc.api.ModInitializer;

/**
 * Stand-in for Fabric Loader: finds every fabric.mod.json on the class path and runs each main
 * entrypoint once when the server starts. The mixins are applied by
 * {@link net.fabricmc.loader.impl.MixinAgent}.
 */
public final class FabricLoader {
	private static final FabricLoader INSTANCE = new FabricLoader();
	private boolean started;

	public static FabricLoader getInstance() {
		return INSTANCE;
	}

	/** config/ in the game dir, which is the working directory as on a real server. */
	public Path getConfigDir() {
		return Path.of("config").toAbsolutePath();
	}

	/** Every fabric.mod.json on the class path. */
	public static List<JsonObject> mods() {
		List<JsonObject> mods = new ArrayList<>();
		try {
			for (URL url : Collections.list(ClassLoader.getSystemResources("fabric.mod.json"))) {
				try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
					mods.add(JsonParser.parseReader(reader).getAsJsonObject());
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return mods;
	}

	/** Runs each mod's main entrypoints; only the first call in a process does anything. */
	public synchronized void runMainEntrypoints() {
		if (started) {
			return;
		}
		started = true;
		for (JsonObject mod : mods()) {
			JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
			if (entrypoints == null || !entrypoints.has("main")) {
				continue;
			}
			for (JsonElement entry : entrypoints.getAsJsonArray("main")) {
				try {
					((ModInitializer) Class.forName(entry.getAsString()).getDeclaredConstructor().newInstance()).onInitialize();
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException("Cannot start " + entry, e);
				}
			}
		}
	}
}
