package net.minecraft;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Collection;
import java.util.List;

/** Stand-in for Minecraft's players argument: a real player name, {@code @a} or {@code @s}. */
public class class_2186 implements ArgumentType<String> {
	public static class_2186 method_9308() {
		return new class_2186();
	}

	/** The online players the argument names; an error when there are none. */
	public static Collection<class_3222> method_9312(CommandContext<class_2168> context, String name) throws CommandSyntaxException {
		class_2168 source = context.getSource();
		class_3324 players = source.method_9211().method_3760();
		String selector = context.getArgument(name, String.class);
		List<class_3222> found = switch (selector) {
			case "@a" -> players.method_14571();
			case "@s" -> List.of(source.method_9207());
			default -> players.player(selector) == null ? List.of() : List.of(players.player(selector));
		};
		if (found.isEmpty()) {
			throw new CommandSyntaxException("No player was found");
		}
		return found;
	}

	@Override
	public String parse(String token) {
		return token;
	}
}
