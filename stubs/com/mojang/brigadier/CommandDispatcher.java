/*
 * Splits input on spaces and descends into the first child, in registration order, whose
 * requirement passes and that matches the token, where brigadier reads quoted strings and weighs
 * every matching branch.
 */
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for brigadier's dispatcher: holds the root commands and runs a command line split on
 * spaces, walking literal and argument children.
 */
public class CommandDispatcher<S> {
	private final Map<String, ArgumentBuilder<S>> roots = new LinkedHashMap<>();

	public void register(ArgumentBuilder<S> command) {
		roots.put(command.name, command);
	}

	/** The root commands that the source may use. */
	public List<String> usable(S source) {
		return roots.values().stream().filter(root -> root.requirement.test(source)).map(root -> root.name).toList();
	}

	public int execute(String input, S source) throws CommandSyntaxException {
		Map<String, Object> arguments = new HashMap<>();
		ArgumentBuilder<S> node = null;
		Collection<ArgumentBuilder<S>> children = roots.values();
		for (String token : input.trim().split(" +")) {
			ArgumentBuilder<S> next = null;
			CommandSyntaxException error = null;
			for (ArgumentBuilder<S> child : children) {
				if (!child.requirement.test(source)) {
					continue;
				}
				if (child.type == null) {
					if (child.name.equals(token)) {
						next = child;
						break;
					}
				} else {
					try {
						arguments.put(child.name, child.type.parse(token));
						next = child;
						break;
					} catch (CommandSyntaxException e) {
						error = e;
					}
				}
			}
			if (next == null) {
				throw error != null ? error : new CommandSyntaxException(node == null ? "Unknown command" : "Incorrect argument: " + token);
			}
			node = next;
			children = node.children;
		}
		if (node.command == null) {
			throw new CommandSyntaxException("Unknown or incomplete command");
		}
		return node.command.run(new CommandContext<>(source, arguments));
	}
}
