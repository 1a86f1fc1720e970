/*
 * Runs no game ticks: the main loop only waits for queued tasks, and the console words join,
 * leave, op and as stand in for logins and the op command, which is how players join and become
 * operators on Minecraft's server.
 */
package net.minecraft.server;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2168;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3324;

/**
 * Stand-in for Minecraft's dedicated server: one world, the players, the command dispatcher, the
 * server thread's task queue and the console, which reads lines from standard input.
 */
public class MinecraftServer {
	public final class_3218 world = new class_3218(this);
	public final CommandDispatcher<class_2168> dispatcher = new CommandDispatcher<>();
	private final class_3324 playerManager = new class_3324(this);
	private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
	private final Set<String> operators = new HashSet<>();
	private boolean running = true;

	public MinecraftServer() {
		FabricLoader.getInstance().runMainEntrypoints();
		CommandRegistrationCallback.EVENT.invoker().register(dispatcher, null, "dedicated");
	}

	public static void main(String[] args) throws InterruptedException {
		MinecraftServer server = new MinecraftServer();
		Thread.ofPlatform().daemon().start(() -> new BufferedReader(new InputStreamReader(System.in))
				.lines().forEach(line -> server.execute(() -> server.console(line))));
		System.out.println("Done. Type join NAME, leave NAME, op NAME, as NAME COMMAND, a command, or stop.");
		while (server.running) {
			server.runTask(1000);
		}
	}

	public class_3324 method_3760() {
		return playerManager;
	}

	/** Queues a task for the server thread. */
	public void execute(Runnable task) {
		tasks.add(task);
	}

	/** Runs the next queued task on this thread, waiting up to the timeout; false when none came. */
	public boolean runTask(long timeoutMillis) throws InterruptedException {
		Runnable task = tasks.poll(timeoutMillis, TimeUnit.MILLISECONDS);
		if (task == null) {
			return false;
		}
		try {
			task.run();
		} catch (RuntimeException e) {
			System.out.println("[Server] " + e);
		}
		return true;
	}

	public boolean isOperator(String name) {
		return operators.contains(name);
	}

	/** One console line. */
	public void console(String line) {
		String[] words = line.trim().split(" +", 3);
		switch (words[0]) {
			case "join" -> playerManager.join(words[1]);
			case "leave" -> playerManager.leave(words[1]);
			case "op" -> operators.add(words[1]);
			case "as" -> {
				class_3222 player = playerManager.player(words[1]);
				System.out.println(player.method_5477() + " issued server command: /" + words[2]);
				run(words[2], player.commandSource());
			}
			case "stop" -> {
				// Only SERVER_STOPPING fires here; nothing is saved and SERVER_STOPPED never
				// fires, unlike Minecraft with Fabric.
				ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(this);
				running = false;
			}
			default -> run(line, new class_2168(this, null, 4));
		}
	}

	private void run(String command, class_2168 source) {
		try {
			dispatcher.execute(command, source);
		} catch (CommandSyntaxException e) {
			source.method_9213(class_2561.method_43470(e.getMessage()));
		}
	}
}
