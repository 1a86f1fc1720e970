package net.minecraft;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;

/** Stand-in for Minecraft's command source: the console (no player) or a player, with a permission level. */
public class class_2168 {
	private final MinecraftServer server;
	private final class_3222 player;
	final int level;

	public class_2168(MinecraftServer server, class_3222 player, int level) {
		this.server = server;
		this.player = player;
		this.level = level;
	}

	/** The player, or an error for the console. */
	public class_3222 method_9207() throws CommandSyntaxException {
		if (player == null) {
			throw new CommandSyntaxException("A player is required to run this command here");
		}
		return player;
	}

	/** The player, or null. */
	public class_3222 method_44023() {
		return player;
	}

	public MinecraftServer method_9211() {
		return server;
	}

	/** Tells the source of an error. */
	public void method_9213(class_2561 text) {
		tell("error: " + text);
	}

	/** Tells the source of the outcome; broadcasting to other operators is left out. */
	public void method_9226(Supplier<class_2561> text, boolean broadcast) {
		tell(text.get().toString());
	}

	private void tell(String text) {
		if (player == null) {
			System.out.println("[Server] " + text);
		} else {
			player.method_7353(class_2561.method_43470(text), false);
		}
	}
}
