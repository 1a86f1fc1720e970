package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for a player's network connection: prints each packet, named by the player's real name, and keeps it. */
public class class_3244 {
	private final class_3222 player;
	final String name;
	public final List<Object> received = new ArrayList<>();

	class_3244(class_3222 player, String name) {
		this.player = player;
		this.name = name;
	}

	/** Sends a packet. */
	public void method_14364(Object packet) {
		received.add(packet);
		System.out.println(name + " <- " + packet);
	}

	/** Teleports the player and tells the client. */
	public void method_14363(double x, double y, double z, float yaw, float pitch) {
		player.x = x;
		player.y = y;
		player.z = z;
		player.yaw = yaw;
		player.pitch = pitch;
		method_14364("teleport " + x + " " + y + " " + z + " " + yaw + " " + pitch);
	}

	public class_3222 method_32311() {
		return player;
	}
}
