/*
 * Tests the RandomNick mod end to end in one JVM, where the test thread is also the server thread.
 * A local HTTP profile service is started once for the class, and system properties point the
 * mod's name and session lookups at it. Each test builds a new MinecraftServer and puts the shared
 * config from RandomNick.nicks() back to defaults, with persistence on and auto nick off. It then
 * joins players, types console commands and runs the task a skin lookup hands back. Finally it
 * checks the packets each player received, their chat and the files under config/autonick. The
 * last test launches the server class in child processes instead, to cover a config file that does
 * not parse and a restart.
 */
package com.solrezo.randomnick;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.LinkedHashMultimap;
import com.mojang.api.ProfileApi;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.mojang.authlib.properties.PropertyMap;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_2703;
import net.minecraft.class_3222;
import net.minecraft.class_7828;
import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the mod in the stand-in server, mixins applied by the agent, the test thread being the server
 * thread; the game dir is target/game.
 */
class AutoNickTest {
	/**
	 * Kept relative so that in-process they resolve against the working directory, and the restart
	 * test can resolve them against its temp game dir with game.resolve.
	 */
	private static final Path NICKNAMES = Path.of("config/autonick/nicknames.json");
	private static final Path CONFIG = Path.of("config/autonick/config.json");
	/**
	 * Static so the no-service test can stop it and start a new one on the same port, which the
	 * system properties already name.
	 */
	private static HttpServer api;
	private static int port;
	private MinecraftServer server;

	@BeforeAll
	static void startProfileApi() throws Exception {
		// Left by an earlier run: the mod reads them when the first server starts.
		Files.deleteIfExists(NICKNAMES);
		Files.deleteIfExists(CONFIG);
		// Port 0 takes any free port; the port actually bound is read back to build the URLs.
		api = ProfileApi.start(0);
		port = api.getAddress().getPort();
		// Set as system properties so this JVM sees them, and console passes the same pairs to
		// each child process as -D flags.
		for (String[] property : properties()) {
			System.setProperty(property[0], property[1]);
		}
	}

	private static List<String[]> properties() {
		// The session URL keeps a %s for the profile id and sends exactly unsigned=false, the only
		// query the service answers with a signature.
		return List.of(new String[] {"autonick.profileByName", "http://127.0.0.1:" + port + "/users/profiles/minecraft/"},
				new String[] {"autonick.sessionProfile", "http://127.0.0.1:" + port + "/session/minecraft/profile/%s?unsigned=false"});
	}

	@BeforeEach
	void startServer() {
		server = new MinecraftServer();
		// The config object outlives each server, so every field a test may change is reset here,
		// the lists taken from a fresh NickConfig.
		NickConfig config = config(), defaults = new NickConfig();
		config.prefixes = defaults.prefixes;
		config.suffixes = defaults.suffixes;
		config.randomDigits = defaults.randomDigits;
		config.skinDonors = defaults.skinDonors;
		config.persistNicknames = true;
		config.autoNickOnJoin = false;
	}

	private static NickConfig config() {
		return RandomNick.nicks().config();
	}

	private class_3222 join(String name) {
		return server.method_3760().join(name);
	}

	/** Runs the task a skin lookup hands back to the server thread. */
	private void awaitTask() throws InterruptedException {
		// runTask(10_000) must report true, so a lookup that never hands a task back fails the
		// test instead of passing silently.
		assertTrue(server.runTask(10_000));
	}

	private static List<Object> received(class_3222 player) {
		return player.field_13987.received;
	}

	private static String lastChat(class_3222 player) {
		// Packets whose text starts with "chat: " count as chat, and the prefix is cut so callers
		// compare only the message; getLast throws NoSuchElementException if the player got no
		// chat.
		List<Object> chats = received(player).stream().filter(packet -> packet.toString().startsWith("chat: ")).toList();
		return chats.getLast().toString().substring("chat: ".length());
	}

	private static String skinOwner(GameProfile profile) {
		// Takes the first textures property, Base64-decodes its value to JSON and keeps only
		// profileName, e.g. {"profileName":"Notch"} gives Notch; if no profileName is present,
		// replaceAll returns the whole JSON unchanged.
		Property textures = profile.properties().get(NickData.TEXTURES).iterator().next();
		String json = new String(Base64.getDecoder().decode(textures.value()), StandardCharsets.UTF_8);
		return json.replaceAll(".*\"profileName\":\"([^\"]+)\".*", "$1");
	}

	@Test
	void nickShowsTheNewNameAndSkinToEveryone() throws Exception {
		config().prefixes = List.of("Quick");
		config().suffixes = List.of("Otter");
		// The Nobody donors come before Notch and the test expects Notch's skin, so donors the
		// service does not know must be passed over.
		config().skinDonors = List.of("Nobody1", "Nobody2", "Nobody3", "Notch");
		class_3222 steve = join("Steve");
		class_3222 alex = join("Alex");
		server.console("op Steve");
		// Cleared after the op command so only the packets caused by the nick are compared.
		received(alex).clear();
		received(steve).clear();

		server.console("as Steve nick");
		awaitTask();

		GameProfile nicked = steve.method_7334();
		// With one prefix and one suffix, the name can only be QuickOtter followed by the two
		// digits this pattern demands.
		assertTrue(nicked.name().matches("QuickOtter\\d\\d"), nicked.name());
		assertEquals("Notch", skinOwner(nicked));
		// A signature shows the lookup asked for the signed session profile.
		assertTrue(nicked.properties().get(NickData.TEXTURES).iterator().next().signature() != null);
		// Alex must get exactly these four, in this order: a class_7828 with Steve's id, a
		// class_2703 built from Steve, then a destroy and a spawn of Steve's entity carrying the
		// nicked profile.
		assertEquals(List.of(new class_7828(List.of(steve.method_5667())), class_2703.method_43886(List.of(steve)),
				"destroy entity " + steve.method_5628(), "spawn entity " + steve.method_5628() + " " + nicked), received(alex));
		// Checked by simple name only: Steve's own third packet must be a class_2724.
		assertEquals("class_2724", received(steve).get(2).getClass().getSimpleName());
		assertEquals("You are now " + nicked.name(), lastChat(steve));
		// Persistence is switched on in startServer, so the new name must be in nicknames.json.
		assertTrue(Files.readString(NICKNAMES).contains(nicked.name()));
	}

	@Test
	void noSkinWhenNoDonorIsKnownOrTheServiceIsDown() throws Exception {
		class_3222 ivy = join("Ivy");
		config().skinDonors = List.of("Nobody1");
		server.console("nick Ivy");
		awaitTask();
		// With Nobody1 as the only donor there is no skin, yet the nick still happens, and the
		// profile is left with no properties at all.
		assertTrue(lastChat(ivy).endsWith(" (no skin available right now)"));
		assertTrue(ivy.method_7334().properties().isEmpty());

		// With the service stopped, lookups fail to connect instead of getting a 404, and the
		// player must get the same message.
		api.stop(0);
		try {
			server.console("nick Ivy");
			awaitTask();
			assertTrue(lastChat(ivy).endsWith(" (no skin available right now)"));
		} finally {
			// Restarted in finally on the same port, because the system properties name that port
			// for the later tests.
			api = ProfileApi.start(port);
		}
	}

	@Test
	void unsignedSkinReplacesOnlyTheTextures() {
		LinkedHashMultimap<String, Property> properties = LinkedHashMultimap.create();
		properties.put("textures", new Property("textures", "old", "signed"));
		properties.put("other", new Property("other", "kept"));
		GameProfile real = new GameProfile(UUID.randomUUID(), "Real", new PropertyMap(properties));

		GameProfile nicked = new NickData("Nick", "new", null).applyTo(real);

		// LinkedHashMultimap keeps insertion order, so other coming first means the textures entry
		// was removed and added again, while other was kept.
		assertEquals(List.of(new Property("other", "kept"), new Property("textures", "new")), List.copyOf(nicked.properties().values()));
		assertNull(nicked.properties().get("textures").iterator().next().signature());
	}

	@Test
	void operatorNicksOthersOnceAtATime() throws Exception {
		class_3222 op = join("Olga");
		class_3222 bob = join("Bob");
		server.console("op Olga");

		server.console("as Olga nick Bob");
		// The second command comes before the first lookup's task has run, so it is refused.
		server.console("as Olga nick Bob");
		assertEquals("error: Still nicking Bob...", lastChat(op));
		awaitTask();

		assertEquals("Nicked as " + bob.method_7334().name(), lastChat(op));
		assertEquals("You are now " + bob.method_7334().name(), lastChat(bob));
		// The two commands queued only one task, so no second task arrives.
		assertFalse(server.runTask(500));
	}

	@Test
	void unnickRestoresTheRealName() throws Exception {
		class_3222 carl = join("Carl");
		server.console("op Carl");
		server.console("as Carl unnick");
		// Asked before any nick, unnick reports an error rather than doing nothing.
		assertEquals("error: Nobody there was nicked.", lastChat(carl));

		server.console("as Carl nick");
		awaitTask();
		// Typed at the console with @a, so Carl is un-nicked by a command that is not his own and
		// is still told.
		server.console("unnick @a");

		assertEquals("Carl", carl.method_7334().name());
		assertEquals("You are now Carl again.", lastChat(carl));
		// Un-nicking removes Carl's entry from nicknames.json, checked by his uuid.
		assertFalse(Files.readString(NICKNAMES).contains(carl.method_5667().toString()));
	}

	@Test
	void autonickNicksJoiningPlayers() throws Exception {
		class_3222 dana = join("Dana");
		server.console("op Dana");
		// With no argument autonick only reports the setting; with true it also sets it and writes
		// config.json at once.
		server.console("as Dana autonick");
		assertEquals("Auto nick on join is off", lastChat(dana));
		server.console("as Dana autonick true");
		assertEquals("Auto nick on join is on", lastChat(dana));
		assertTrue(Files.readString(CONFIG).contains("\"autoNickOnJoin\": true"));

		class_3222 eve = join("Eve");
		// Eve's join queues a lookup only because auto nick is now on.
		awaitTask();
		assertTrue(RandomNick.nicks().isNicked(eve.method_5667()));
	}

	@Test
	void permissionTogglesTheNickCommands() throws Exception {
		class_3222 fay = join("Fay");
		class_3222 gus = join("Gus");
		server.console("op Fay");
		server.console("as Gus nick");
		// Without permission the nick root fails its requirement and is skipped during dispatch,
		// so the reply is Unknown command rather than a refusal.
		assertEquals("error: Unknown command", lastChat(gus));

		// The same command toggles: this call allows Gus, and the second call below disallows him.
		server.console("as Fay autonick permission Gus");
		assertEquals("Allowed Gus", lastChat(fay));
		assertEquals("You can now use /nick and /unnick.", lastChat(gus));
		// After the change, the last packet Gus gets is the list of roots he may use, which now
		// holds nick and unnick.
		assertEquals("commands [nick, unnick]", received(gus).getLast());
		assertTrue(Files.readString(CONFIG).contains(gus.method_5667().toString()));
		server.console("as Gus nick");
		awaitTask();
		assertTrue(RandomNick.nicks().isNicked(gus.method_5667()));

		server.console("as Fay autonick permission Gus");
		// Gus was nicked just before this, so the reply uses his nicked name.
		assertEquals("disallowed " + gus.method_7334().name(), lastChat(fay));
		assertEquals("commands []", received(gus).getLast());
		server.console("as Gus unnick");
		assertEquals("error: Unknown command", lastChat(gus));
	}

	@Test
	void nothingIsWrittenWithoutPersistence() throws Exception {
		// Set before the join, since startServer turns it back on for every test.
		config().persistNicknames = false;
		class_3222 hal = join("Hal");
		server.console("nick Hal");
		awaitTask();
		assertTrue(RandomNick.nicks().isNicked(hal.method_5667()));
		// Passes whether the file is missing or only lacks Hal's id, because earlier tests may
		// have left the file behind.
		assertFalse(Files.exists(NICKNAMES) && Files.readString(NICKNAMES).contains(hal.method_5667().toString()));
	}

	@Test
	void randomNamesFallBackAndAvoidShownNames() {
		config().prefixes = List.of();
		config().suffixes = List.of();
		// With no prefixes or suffixes and a negative digit count, the name must fall back to
		// RandomPlayer.
		config().randomDigits = -3;
		assertEquals("RandomPlayer", RandomNick.nicks().randomNickname(server));

		config().prefixes = List.of("Red", "Blue");
		config().suffixes = List.of("Cat");
		// randomDigits is still -3, so the only candidates are RedCat and BlueCat; a player named
		// REDCAT must rule out RedCat despite the case, and 20 draws make a lucky pass unlikely.
		join("REDCAT");
		for (int i = 0; i < 20; i++) {
			assertEquals("BlueCat", RandomNick.nicks().randomNickname(server));
		}
	}

	/** The console in a process of its own: config written at start, nicks kept across a restart. */
	@Test
	void startWritesTheConfigAndKeepsNicksAcrossRestarts(@TempDir Path game) throws Exception {
		Path config = game.resolve(CONFIG);
		Files.createDirectories(config.getParent());
		// A config that does not parse: the child must report it and write a default file over it,
		// checked by the "Swift" entry.
		Files.writeString(config, "{ not json");

		// Waits for the line where Steve is told his new name, so the nick's task has run before
		// stop is typed.
		String first = console(game, "Steve <- chat: You are now", "join Steve", "op Steve", "as Steve nick");
		assertTrue(first.contains("Could not read"));
		assertTrue(Files.readString(config).contains("\"Swift\","));
		// (?s) lets .* cross line ends, leaving only the word after "You are now".
		String nick = first.replaceAll("(?s).*Steve <- chat: You are now (\\w+).*", "$1");
		assertTrue(Files.readString(game.resolve(NICKNAMES)).contains(nick));

		// The expected id is fixed, so Steve must get the same uuid in every child process.
		String steveSeenByAlex = "Alex <- class_2703[tabListAdd=[GameProfile[id=5627dd98-e6be-3c21-b8a8-e92344183641, name=";
		// A second process on the same game dir: Alex must see Steve under the nick saved by the
		// first run.
		assertTrue(console(game, "Alex <- class_2703", "join Steve", "join Alex").contains(steveSeenByAlex + nick + ","));

		// With persistence switched off in the file, the saved nick is not applied and Alex sees
		// Steve's real name.
		Files.writeString(config, Files.readString(config).replace("\"persistNicknames\": true", "\"persistNicknames\": false"));
		assertTrue(console(game, "Alex <- class_2703", "join Steve", "join Alex").contains(steveSeenByAlex + "Steve,"));
	}

	/** Types the lines, waits for a line holding until, then stops the server; returns all it printed. */
	private static String console(Path game, String until, String... lines) throws Exception {
		// Relaunches the java running this test with its -javaagent flags, so the mixins apply in
		// the child too, and adds the service URLs as -D flags.
		List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString()));
		ManagementFactory.getRuntimeMXBean().getInputArguments().stream().filter(arg -> arg.startsWith("-javaagent:")).forEach(command::add);
		properties().forEach(property -> command.add("-D" + property[0] + "=" + property[1]));
		command.addAll(List.of("-cp", System.getProperty("java.class.path"), MinecraftServer.class.getName()));
		// Runs MinecraftServer's main on this test's class path, with the game dir as working
		// directory; stderr is merged so errors show in the returned text.
		Process process = new ProcessBuilder(command).directory(game.toFile()).redirectErrorStream(true).start();
		PrintWriter in = new PrintWriter(process.getOutputStream(), true);
		// Every line is typed before any output is read; the writer was made with autoflush, so
		// each println reaches the child at once.
		List.of(lines).forEach(in::println);
		StringBuilder out = new StringBuilder();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
			for (String line; (line = reader.readLine()) != null; ) {
				out.append(line).append('\n');
				// The loop ends only when the child closes its output, which follows the stop
				// typed here.
				if (line.contains(until)) {
					in.println("stop");
				}
			}
		}
		// A nonzero exit fails the test, e.g. the status 1 from MixinAgent's halt when mixins
		// cannot be applied.
		assertEquals(0, process.waitFor());
		return out.toString();
	}
}
