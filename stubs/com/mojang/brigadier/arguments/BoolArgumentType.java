/*
 * Parses true or false; empty input gets invalid-bool here, not brigadier's expected-bool.
 */
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** Stand-in for brigadier's boolean argument: true or false. */
public class BoolArgumentType implements ArgumentType<Boolean> {
	public static BoolArgumentType bool() {
		return new BoolArgumentType();
	}

	public static boolean getBool(CommandContext<?> context, String name) {
		return context.getArgument(name, Boolean.class);
	}

	@Override
	public Boolean parse(String token) throws CommandSyntaxException {
		return switch (token) {
			case "true" -> true;
			case "false" -> false;
			default -> throw new CommandSyntaxException("Invalid bool, expected true or false but found '" + token + "'");
		};
	}
}
