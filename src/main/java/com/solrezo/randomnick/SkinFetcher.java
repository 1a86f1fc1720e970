package com.solrezo.randomnick;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Borrows a skin from an existing account for each nick.
 *
 * <p>Resolves a username to a UUID, then pulls that profile (with
 * {@code unsigned=false} so the signature comes back) from Mojang's
 * <em>session</em> service and copies its {@code textures} property.
 *
 * <p>Requests block the calling thread.
 */
public class SkinFetcher {
	/**
	 * Two-step lookup: the name query returns an "id", which fills the %s of the session profile
	 * address. Both are settings (system properties) that default to Mojang's services.
	 */
	private static final String PROFILE_BY_NAME = System.getProperty("autonick.profileByName",
			"https://api.mojang.com/users/profiles/minecraft/");
	private static final String SESSION_PROFILE = System.getProperty("autonick.sessionProfile",
			"https://sessionserver.mojang.com/session/minecraft/profile/%s?unsigned=false");

	private final HttpClient client = HttpClient.newBuilder()
			.connectTimeout(Duration.ofSeconds(8))
			.followRedirects(HttpClient.Redirect.NORMAL)
			.build();
	/**
	 * Keyed by lowercase donor name. Entries never expire and failures are never stored, so a
	 * failed donor is retried on the next call.
	 */
	private final Map<String, Skin> cache = new ConcurrentHashMap<>();

	/** A fetched skin; {@code signature} is null when the sessionserver omitted it. */
	public record Skin(String donor, String value, String signature) {
	}

	/**
	 * Fetches a skin for a randomly chosen donor, trying each donor in a random
	 * order until one yields a textures property. Results are cached per donor.
	 */
	public Optional<Skin> randomSkin(List<String> donors) {
		// A copy, so shuffling never reorders the config list. An empty list yields empty. Worst
		// case is two requests per donor, e.g. 40 uncached donors means up to 80 requests, each
		// with up to 10 s, all on the calling thread.
		List<String> shuffled = new ArrayList<>(donors);
		Collections.shuffle(shuffled);
		for (String donor : shuffled) {
			Skin cached = cache.get(donor.toLowerCase(Locale.ROOT));
			if (cached != null) {
				return Optional.of(cached);
			}
			try {
				Optional<Skin> skin = fetch(donor);
				if (skin.isPresent()) {
					cache.put(donor.toLowerCase(Locale.ROOT), skin.get());
					return skin;
				}
			} catch (IOException | InterruptedException e) {
				// Try the next donor.
				RandomNick.LOGGER.warn("Could not fetch the skin of {}: {}", donor, e.toString());
			}
		}
		return Optional.empty();
	}

	private Optional<Skin> fetch(String donor) throws IOException, InterruptedException {
		HttpResponse<String> byName = get(PROFILE_BY_NAME + donor);
		// Any status other than 200, or an empty body, skips this donor without an exception.
		if (byName.statusCode() != 200 || byName.body().isBlank()) {
			return Optional.empty();
		}
		JsonObject nameJson = JsonParser.parseString(byName.body()).getAsJsonObject();
		if (!nameJson.has("id")) {
			return Optional.empty();
		}

		HttpResponse<String> profile = get(SESSION_PROFILE.formatted(nameJson.get("id").getAsString()));
		if (profile.statusCode() != 200 || profile.body().isBlank()) {
			return Optional.empty();
		}
		JsonObject profileJson = JsonParser.parseString(profile.body()).getAsJsonObject();
		JsonArray properties = profileJson.getAsJsonArray("properties");
		if (properties == null) {
			return Optional.empty();
		}
		for (JsonElement element : properties) {
			JsonObject property = element.getAsJsonObject();
			// Only the first textures property is used.
			if (!NickData.TEXTURES.equals(property.get("name").getAsString())) {
				continue;
			}
			String value = property.get("value").getAsString();
			JsonElement signature = property.get("signature");
			// Without a signature the skin is kept with a null signature, and NickData builds an
			// unsigned property from it.
			return Optional.of(new Skin(donor, value, signature == null ? null : signature.getAsString()));
		}
		return Optional.empty();
	}

	/**
	 * Connecting is capped at 8 s by the client, and the whole request at 10 s.
	 */
	private HttpResponse<String> get(String url) throws IOException, InterruptedException {
		HttpRequest request = HttpRequest.newBuilder(URI.create(url))
				.timeout(Duration.ofSeconds(10))
				.header("User-Agent", "RandomNick/1.0 (Fabric mod)")
				.GET().build();
		return client.send(request, HttpResponse.BodyHandlers.ofString());
	}
}
