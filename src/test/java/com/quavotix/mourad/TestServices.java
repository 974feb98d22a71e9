/*
 * Gives Robolectric tests a synchronous way to run services and watch local broadcasts. run builds
 * and starts a service, then idle drains service worker loopers and after them the main looper,
 * where LocalBroadcastManager delivers to the lists that record fills. runStarted repeats run for
 * every service the app started, including ones those start. resetBroadcasts has to come before
 * record in each test so receivers do not pile up across tests.
 */
package com.quavotix.mourad;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs services as Android would and records local broadcasts.
 */
final class TestServices {

	private TestServices() {
	}

	/**
	 * LocalBroadcastManager keeps one instance for the process, with the receivers of earlier
	 * tests; each test starts with a new one.
	 */
	static void resetBroadcasts() throws ReflectiveOperationException {
		// Clearing the static field makes the next getInstance build a new manager with no
		// receivers.
		Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	/**
	 * Creates the service, hands it the intent through onStartCommand, and waits until its worker
	 * and the main thread are idle.
	 */
	static <T extends Service> T run(Class<T> serviceClass, Intent intent) {
		// Start flags 0 and start id 1; onCreate and onStartCommand run on this thread, but work
		// handed to other loopers is still pending until idle.
		T service = Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1).get();
		idle();
		return service;
	}

	static void idle() {
		// Worker loopers go first because their work posts results to the main looper, and idling
		// the main looper last delivers those broadcasts; loopers of threads that have ended are
		// skipped.
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
				shadowOf(looper).idle();
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs the next service that the app started; false when there is none.
	 */
	@SuppressWarnings("unchecked")
	static boolean runNextStarted() throws ClassNotFoundException {
		// Takes the next queued start off the shadow application's list, so each started intent is
		// run once.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		if (intent == null) {
			return false;
		}
		// The component's class name picks which service class to build.
		run((Class<? extends Service>) Class.forName(intent.getComponent().getClassName()), intent);
		return true;
	}

	/**
	 * Runs every service that the app started, and those that they start in turn.
	 */
	static void runStarted() throws ClassNotFoundException {
		// A service run here may start others, so the loop goes on until the queue is empty.
		while (runNextStarted()) {
		}
	}

	/**
	 * Records every local broadcast of the given actions.
	 */
	static List<Intent> record(String... actions) {
		final List<Intent> received = new ArrayList<>();
		IntentFilter filter = new IntentFilter();
		for (String action : actions) {
			filter.addAction(action);
		}
		// An intent with no categories still matches a filter that has some, so this does not
		// exclude plain broadcasts.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
		return received;
	}

	static List<String> actions(List<Intent> intents) {
		List<String> actions = new ArrayList<>();
		for (Intent intent : intents) {
			actions.add(intent.getAction());
		}
		return actions;
	}
}
