package com.solrezo.randomnick;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Everything configurable about the mod. Loaded at startup from
 * {@code config/autonick/config.json} and written back out after loading so
 * the file is easy to discover and edit.
 */
public class NickConfig {
	/**
	 * Pretty printing keeps config.json readable, since save() rewrites the whole file after every
	 * load and every in-game change.
	 */
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

	/** Words blended together to form a random nickname. */
	public List<String> prefixes = new ArrayList<>(List.of(
			"Swift", "Silent", "Crimson", "Frozen", "Shadow", "Golden", "Iron", "Lucky",
			"Toxic", "Cosmic", "Rapid", "Broken", "Hollow", "Mystic", "Neon", "Rogue",
			"Savage", "Sneaky", "Turbo", "Void"
	));
	public List<String> suffixes = new ArrayList<>(List.of(
			"Fox", "Wolf", "Raven", "Ghost", "Blade", "Pixel", "Comet", "Falcon",
			"Viper", "Titan", "Nomad", "Bandit", "Hunter", "Drifter", "Reaper", "Sniper",
			"Wizard", "Yeti", "Zombie", "Knight"
	));

	/**
	 * Player names whose <em>skins</em> may be borrowed by any nickname.
	 * One is picked at random per nick; its skin is looked up by name through
	 * Mojang's services.
	 */
	public List<String> skinDonors = new ArrayList<>(List.of(
			"Notch", "jeb_", "Dinnerbone", "Grumm", "Technoblade", "Dream", "GeorgeNotFound",
			"Sapnap", "BadBoyHalo", "TommyInnit", "Tubbo", "Ranboo", "Wilbur", "Philza",
			"CaptainSparklez", "AntVenom", "Etho", "Grian", "Mumbo", "Iskall85", "StressMonster",
			"Docm77", "Xisuma", "Keralis", "Cubfan135", "Impulse", "Skizzleman", "Tango", "Zedaph",
			"Bdubs", "GoodTimesWithScar", "FalseSymmetry", "JoeHills", "TinFoilChef", "Rendog",
			"Hypno", "WelsKnight", "VintageBeef", "Pewdiepie", "MrBeast"
	));

	/** Persist nicknames to {@code config/autonick/nicknames.json} so they survive restarts. */
	public boolean persistNicknames = true;

	/** Automatically nick new players as they join. Can be toggled in-game with {@code /autonick}. */
	public boolean autoNickOnJoin = false;

	/** Player UUIDs (as strings) allowed to use {@code /nick} and {@code /unnick}. */
	public List<String> allowedPlayers = new ArrayList<>();

	/** How many random digits to append to every nick. */
	public int randomDigits = 2;

	/**
	 * Fields missing from the file keep their initialiser defaults, because Gson builds the object
	 * through the no-argument constructor. If the file cannot be read or parsed, the defaults are
	 * used and then written over it.
	 */
	public static NickConfig load() {
		Path path = path();
		NickConfig config = new NickConfig();
		if (Files.exists(path)) {
			try {
				NickConfig read = GSON.fromJson(Files.readString(path), NickConfig.class);
				// Gson returns null for an empty file, so the defaults built above are kept.
				if (read != null) {
					config = read;
				}
			} catch (IOException | JsonSyntaxException e) {
				RandomNick.LOGGER.error("Could not read {}, using defaults", path, e);
			}
		}
		// Write the file back out so new fields appear and the user can edit it.
		config.save();
		return config;
	}

	/**
	 * A failed write is only logged. The in-memory values still apply for this session but are
	 * lost on restart.
	 */
	public void save() {
		Path path = path();
		try {
			Files.createDirectories(path.getParent());
			Files.writeString(path, GSON.toJson(this));
		} catch (IOException e) {
			RandomNick.LOGGER.error("Could not write {}", path, e);
		}
	}

	/**
	 * The folder is MOD_ID ("autonick"), so this file shares config/autonick/ with nicknames.json.
	 */
	private static Path path() {
		return FabricLoader.getInstance().getConfigDir()
				.resolve(RandomNick.MOD_ID).resolve("config.json");
	}
}
