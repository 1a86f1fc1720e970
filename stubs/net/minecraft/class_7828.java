package net.minecraft;

import java.util.List;
import java.util.UUID;

/** Stand-in for Minecraft's tab list removal packet. */
public record class_7828(List<UUID> tabListRemove) {
}
