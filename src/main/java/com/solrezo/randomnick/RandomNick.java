/*
 * Wires the mod into the server: on initialisation it loads the config, builds the shared
 * NickManager and registers /nick, /unnick and /autonick plus join and shutdown hooks. Nicking
 * runs in two steps: the skin lookup runs on a virtual thread, then the result is handed back to
 * the server thread, which picks a name, applies it and tells the players. The pending set ties
 * the two steps together so a player is never rolled twice at once. Permission changes and the
 * auto-nick toggle edit the shared config and save it at once.
 */
package com.solrezo.randomnick;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_124;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2186;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_5250;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RandomNick implements ModInitializer {
	public static final String MOD_ID = "autonick";
	public static final Logger LOGGER = LoggerFactory.getLogger("RandomNick");

	/**
	 * Assigned once in onInitialize; every handler below dereferences it, so they must not run
	 * before initialisation.
	 */
	private static NickManager nicks;
	/**
	 * UUIDs whose nick is in flight: added in nick, removed in the finally of rollAndApply. A
	 * concurrent set because the two sides can run on different threads.
	 */
	private static final Set<UUID> pending = ConcurrentHashMap.newKeySet();

	/** The live manager, or {@code null} before the mod is initialised. */
	public static NickManager nicks() {
		return nicks;
	}

	@Override
	public void onInitialize() {
		// The NickManager constructor also reads nicknames.json, so stored nicks are back before
		// any player can join.
		nicks = new NickManager(NickConfig.load());
		CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> register(dispatcher));
		ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
			if (nicks.config().autoNickOnJoin) {
				// A null source means no command sender gets feedback; the joining player still
				// gets the "You are now" message.
				nick(List.of(handler.method_32311()), null);
			}
		});
		// A final save on shutdown, in case an earlier write inside apply or clear failed.
		ServerLifecycleEvents.SERVER_STOPPING.register(server -> nicks.save());
	}

	private void register(CommandDispatcher<class_2168> dispatcher) {
		Predicate<class_2168> operator = class_2170.method_71774(class_2170.field_31839);
		// Anyone who passes the operator check, or whose UUID is in allowedPlayers.
		Predicate<class_2168> allowed = operator.or(RandomNick::isAllowed);

		// Operators and allowed players may nick themselves or others.
		dispatcher.register(class_2170.method_9247("nick")
				.requires(allowed)
				.executes(context -> {
					nick(List.of(context.getSource().method_9207()), context.getSource());
					return 1;
				})
				.then(class_2170.method_9244("targets", class_2186.method_9308())
						.executes(context -> {
							Collection<class_3222> targets = class_2186.method_9312(context, "targets");
							nick(targets, context.getSource());
							// Counts the targets handed off, not the nicks that finish, since
							// those complete later on the server thread.
							return targets.size();
						})));

		dispatcher.register(class_2170.method_9247("unnick")
				.requires(allowed)
				.executes(context -> unnick(List.of(context.getSource().method_9207()), context.getSource()))
				.then(class_2170.method_9244("targets", class_2186.method_9308())
						.executes(context -> unnick(class_2186.method_9312(context, "targets"), context.getSource()))));

		// Toggles nicking on join, and with "permission" who may use /nick and /unnick.
		dispatcher.register(class_2170.method_9247("autonick")
				.requires(operator)
				.executes(context -> autoNick(context, null))
				.then(class_2170.method_9244("enabled", BoolArgumentType.bool())
						.executes(context -> autoNick(context, BoolArgumentType.getBool(context, "enabled"))))
				.then(class_2170.method_9247("permission")
						.then(class_2170.method_9244("targets", class_2186.method_9308())
								.executes(context -> permission(context, class_2186.method_9312(context, "targets"))))));
	}

	private static boolean isAllowed(class_2168 source) {
		class_3222 player = source.method_44023();
		// Matches the plain UUID toString form that permission stores. A source with no player,
		// such as the console, is never allowed this way.
		return player != null && nicks.config().allowedPlayers.contains(player.method_5667().toString());
	}

	private int permission(CommandContext<class_2168> context, Collection<class_3222> targets) {
		NickConfig config = nicks.config();
		List<String> granted = new ArrayList<>();
		List<String> revoked = new ArrayList<>();

		for (class_3222 target : targets) {
			String uuid = target.method_5667().toString();
			// Toggles each target: remove returns true only if the UUID was listed, so a listed
			// player is revoked and an unlisted one granted.
			if (config.allowedPlayers.remove(uuid)) {
				revoked.add(target.method_7334().name());
				target.method_7353(class_2561.method_43470("You can no longer use the nick commands.")
						.method_27692(class_124.field_1061), false);
			} else {
				config.allowedPlayers.add(uuid);
				granted.add(target.method_7334().name());
				target.method_7353(class_2561.method_43470("You can now use /nick and /unnick.")
						.method_27692(class_124.field_1060), false);
			}
			// Start or stop advertising the commands in their tab-completion.
			context.getSource().method_9211().method_3760().method_14576(target);
		}
		// One save after the loop, however many targets changed.
		config.save();

		// With Alex granted and Sam revoked the line reads "Allowed Alex, disallowed Sam"; the
		// comma is only added when both lists have entries.
		class_5250 feedback = class_2561.method_43470("");
		if (!granted.isEmpty()) {
			feedback.method_10852(class_2561.method_43470("Allowed " + String.join(", ", granted))
					.method_27692(class_124.field_1060));
		}
		if (!revoked.isEmpty()) {
			if (!granted.isEmpty()) {
				feedback.method_10852(class_2561.method_43470(", "));
			}
			feedback.method_10852(class_2561.method_43470("disallowed " + String.join(", ", revoked))
					.method_27692(class_124.field_1061));
		}
		context.getSource().method_9226(() -> feedback, true);
		return granted.size() + revoked.size();
	}

	private int autoNick(CommandContext<class_2168> context, Boolean enabled) {
		NickConfig config = nicks.config();
		// Null means the bare /autonick, which only reports the state and writes nothing.
		if (enabled != null) {
			config.autoNickOnJoin = enabled;
			config.save();
		}
		boolean state = config.autoNickOnJoin;
		context.getSource().method_9226(() -> class_2561.method_43470("Auto nick on join is ")
				.method_10852(class_2561.method_43470(state ? "on" : "off")
						.method_27692(state ? class_124.field_1060 : class_124.field_1061)), true);
		// The command result is 1 when auto-nick is on, 0 when off.
		return state ? 1 : 0;
	}

	private int unnick(Collection<class_3222> targets, class_2168 source) {
		List<String> restored = new ArrayList<>();
		for (class_3222 target : targets) {
			if (nicks.clear(target)) {
				restored.add(target.method_7334().name());
				target.method_7353(class_2561.method_43470("You are now ")
						.method_10852(class_2561.method_43470(target.method_7334().name())
								.method_27692(class_124.field_1054))
						.method_10852(class_2561.method_43470(" again.")), false);
			}
		}
		// Null skips feedback to a sender; targets still get their own message.
		if (source != null) {
			if (restored.isEmpty()) {
				source.method_9213(class_2561.method_43470("Nobody there was nicked."));
			} else {
				source.method_9226(() -> class_2561.method_43470("Restored " + String.join(", ", restored)), true);
			}
		}
		return restored.size();
	}

	private void nick(Collection<class_3222> targets, class_2168 source) {
		for (class_3222 target : targets) {
			// add returns false when this UUID is already being nicked, so a second request is
			// reported and skipped instead of starting another lookup.
			if (!pending.add(target.method_5667())) {
				if (source != null) {
					source.method_9213(class_2561.method_43470("Still nicking " + target.method_7334().name() + "..."));
				}
				continue;
			}
			// The skin lookup blocks on the network, so it runs off the server thread.
			Thread.ofVirtual().name("randomnick-skin").start(() -> rollAndApply(target, source));
		}
	}

	private void rollAndApply(class_3222 target, class_2168 source) {
		// Blocks this virtual thread on HTTP; execute then queues the rest on the server thread,
		// where the profile and packets are changed.
		Optional<SkinFetcher.Skin> skin = nicks.randomSkin();
		target.method_51469().method_8503().execute(() -> {
			try {
				// When this check on the target holds, nothing is applied, yet the finally block
				// still clears the pending mark.
				if (target.method_31481()) {
					return;
				}
				MinecraftServer server = target.method_51469().method_8503();
				// Picked on the server thread so the uniqueness check sees the names online right
				// now.
				String nickname = nicks.randomNickname(server);
				nicks.apply(target, new NickData(nickname,
						skin.map(SkinFetcher.Skin::value).orElse(null),
						skin.map(SkinFetcher.Skin::signature).orElse(null)));

				class_5250 message = class_2561.method_43470("You are now ")
						.method_10852(class_2561.method_43470(nickname).method_27692(class_124.field_1075));
				if (skin.isEmpty()) {
					message.method_10852(class_2561.method_43470(" (no skin available right now)")
							.method_27692(class_124.field_1080));
				}
				target.method_7353(message, false);

				// Skips the sender notice when they nicked themselves, since the target message
				// above already reached them.
				if (source != null && source.method_44023() != target) {
					source.method_9226(() -> class_2561.method_43470("Nicked as " + nickname), true);
				}
			} finally {
				// Runs on every path, including the early return and any exception from apply, so
				// the player can be nicked again later.
				pending.remove(target.method_5667());
			}
		});
	}
}
