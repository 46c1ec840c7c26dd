/*
 * Test helpers that do Android's scheduling under Robolectric. idle drains the main looper, which
 * delivers posted work and local broadcasts. runStartedServices runs each queued IntentService
 * synchronously on the test thread, and await polls for results produced on other threads. record
 * collects broadcasts, actions shortens their names, and serve starts a small HTTP server.
 */
package com.melroto.amin;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the tests and the start: Robolectric records startService intents but
 * runs no service.
 */
final class Host {

	private Host() {
	}


	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}


	/**
	 * Runs each IntentService the app started, from its recorded intent, until none is left.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	static void runStartedServices() throws ClassNotFoundException {
		idle();
		// Idling before each fetch lets handlers run first, so services they start are picked up.
		// A service that starts another adds it to the same queue.
		for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; idle()) {
			final Class service = Class.forName(intent.getComponent().getClassName());
			Robolectric.buildIntentService((Class<? extends IntentService>) service, intent).create().handleIntent().destroy();
		}
	}


	/**
	 * Idles the main looper until done holds, for work on other threads; five seconds at most.
	 */
	static void await(final BooleanSupplier done) throws InterruptedException {
		// 500 rounds of 10 ms give five seconds. On timeout the method returns quietly, and the
		// caller's own assertion then fails.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle();
		}
	}


	/**
	 * Records the local broadcasts of these actions.
	 */
	static List<Intent> record(final String... actions) {
		final List<Intent> result = new ArrayList<>();
		final IntentFilter filter = new IntentFilter();
		for (final String action : actions) {
			filter.addAction(action);
		}
		// Broadcasts that carry the default category match only if the filter lists that category
		// too.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(final Context context, final Intent intent) {
				result.add(intent);
			}
		}, filter);
		return result;
	}


	static List<String> actions(final List<Intent> broadcasts) {
		final List<String> result = new ArrayList<>();
		for (final Intent intent : broadcasts) {
			// Keeps the text after the last dot; for example,
			// "com.melroto.amin.AudioCache.broadcast.SAVED" becomes "SAVED".
			result.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
		}
		return result;
	}


	/**
	 * An HTTP server on 127.0.0.1 that answers each path with its type and body.
	 */
	static HttpServer serve(final String contentType, final byte[] body) throws IOException {
		// Port 0 lets the system pick a free port, which callers read back through getAddress.
		final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", contentType);
			// Sends a fixed Content-Length of body.length, and every path gets the same body.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return server;
	}
}
