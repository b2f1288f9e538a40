package jp.co.landeto.majika.magical_crash;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Starts MagicaPop as the app does, under Robolectric, before each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTest {
	protected MagicaPop app;

	@Before
	public void launch() {
		// setup() runs create, start and resume, as a real launch does.
		app = Robolectric.buildActivity(MagicaPop.class).setup().get();
	}

	/** Runs the main looper, letting background threads work, until done holds (10 s at most). */
	public static void waitFor(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			// The 10 s limit is wall time, checked before each idle.
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			// Idling runs posted main-thread work, and the sleep gives background threads time.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The calls that reached the game's native library, in order. */
	protected static List<String> gameCalls() {
		List<String> calls = new ArrayList<String>();
		// Calls to the game are logged under the tag "game" and kept until ShadowLog is cleared.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("game")) {
			calls.add(item.msg);
		}
		return calls;
	}
}
