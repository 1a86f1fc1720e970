package net.minecraft;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/** Stand-in for Minecraft's chunk loading manager: one entity tracker per player entity. */
public class class_3898 {
	private final Int2ObjectMap<class_3208> field_18242 = new Int2ObjectOpenHashMap<>();

	/** A player joined: it gets a tracker, and every online player tracks every other. */
	void track(class_3222 player, Collection<class_3222> online) {
		field_18242.put(player.method_5628(), new class_3208(player));
		for (class_3208 tracker : field_18242.values()) {
			online.forEach(tracker::method_18736);
		}
	}

	/** A player left: its tracker goes, the others stop tracking it. */
	void untrack(class_3222 player, Collection<class_3222> online) {
		class_3208 removed = field_18242.remove(player.method_5628());
		online.forEach(removed::method_18733);
		field_18242.values().forEach(tracker -> tracker.seenBy.remove(player));
	}

	/** Tracks one entity: the players that see it. */
	static class class_3208 {
		private final class_3222 entity;
		final Set<class_3222> seenBy = new HashSet<>();

		class_3208(class_3222 entity) {
			this.entity = entity;
		}

		/** Stops tracking: a player who saw the entity is told to destroy it. */
		private void method_18733(class_3222 player) {
			if (seenBy.remove(player)) {
				player.field_13987.method_14364("destroy entity " + entity.method_5628());
			}
		}

		/** Any other player starts tracking the entity and is sent its spawn. */
		private void method_18736(class_3222 player) {
			if (player != entity && seenBy.add(player)) {
				player.field_13987.method_14364("spawn entity " + entity.method_5628() + " " + entity.method_7334());
			}
		}
	}
}
