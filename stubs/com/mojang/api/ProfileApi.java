/*
 * Signs the textures with an RSA key generated anew at each start, so these signatures cannot
 * verify against Mojang's published key; only a query of exactly unsigned=false gets one.
 */
package com.mojang.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for Mojang's profile and session services, on a loopback port: a few accounts from
 * accounts.txt (name and skin url), name to id at /users/profiles/minecraft/NAME and id to the
 * session profile with its textures at /session/minecraft/profile/ID, signed when unsigned=false.
 */
public final class ProfileApi {
	private record Account(String id, String name, String skinUrl) {
	}

	/** Prints the port, then serves until the process ends. */
	public static void main(String[] args) throws IOException, GeneralSecurityException {
		System.out.println(start(0).getAddress().getPort());
	}

	public static HttpServer start(int port) throws IOException, GeneralSecurityException {
		Map<String, Account> byName = new HashMap<>();
		Map<String, Account> byId = new HashMap<>();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(
				ProfileApi.class.getResourceAsStream("accounts.txt"), StandardCharsets.UTF_8))) {
			reader.lines().map(line -> line.split(" ")).forEach(fields -> {
				String id = UUID.nameUUIDFromBytes(fields[0].getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
				Account account = new Account(id, fields[0], fields[1]);
				byName.put(account.name().toLowerCase(Locale.ROOT), account);
				byId.put(id, account);
			});
		}
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair key = generator.generateKeyPair();

		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/users/profiles/minecraft/", exchange -> {
			Account account = byName.get(lastSegment(exchange).toLowerCase(Locale.ROOT));
			JsonObject profile = new JsonObject();
			if (account != null) {
				profile.addProperty("id", account.id());
				profile.addProperty("name", account.name());
			}
			reply(exchange, account == null ? null : profile);
		});
		server.createContext("/session/minecraft/profile/", exchange -> {
			Account account = byId.get(lastSegment(exchange));
			if (account == null) {
				reply(exchange, null);
				return;
			}
			JsonObject skin = new JsonObject();
			skin.addProperty("url", account.skinUrl());
			JsonObject textures = new JsonObject();
			textures.add("SKIN", skin);
			JsonObject payload = new JsonObject();
			payload.addProperty("timestamp", System.currentTimeMillis());
			payload.addProperty("profileId", account.id());
			payload.addProperty("profileName", account.name());
			payload.add("textures", textures);
			String value = Base64.getEncoder().encodeToString(payload.toString().getBytes(StandardCharsets.UTF_8));

			JsonObject property = new JsonObject();
			property.addProperty("name", "textures");
			property.addProperty("value", value);
			if ("unsigned=false".equals(exchange.getRequestURI().getQuery())) {
				try {
					Signature signature = Signature.getInstance("SHA1withRSA");
					signature.initSign(key.getPrivate());
					signature.update(value.getBytes(StandardCharsets.UTF_8));
					property.addProperty("signature", Base64.getEncoder().encodeToString(signature.sign()));
				} catch (GeneralSecurityException e) {
					throw new IOException(e);
				}
			}
			JsonArray properties = new JsonArray();
			properties.add(property);
			JsonObject profile = new JsonObject();
			profile.addProperty("id", account.id());
			profile.addProperty("name", account.name());
			profile.add("properties", properties);
			reply(exchange, profile);
		});
		server.start();
		return server;
	}

	private static String lastSegment(HttpExchange exchange) {
		String path = exchange.getRequestURI().getPath();
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/** 200 with the json, or 404 when there is none. */
	private static void reply(HttpExchange exchange, JsonObject json) throws IOException {
		byte[] body = json == null ? new byte[0] : json.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(json == null ? 404 : 200, json == null ? -1 : body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}
}
