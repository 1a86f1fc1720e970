package com.mojang.brigadier.context;

import java.util.Map;

/** Stand-in for brigadier's command context: the source and the parsed arguments by name. */
public record CommandContext<S>(S source, Map<String, Object> arguments) {
	public S getSource() {
		return source;
	}

	public <V> V getArgument(String name, Class<V> type) {
		return type.cast(arguments.get(name));
	}
}
