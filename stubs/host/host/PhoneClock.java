package host;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * The phone's SystemClock.sleep really waits, as on the phone: the app polls its shell's output
 * with it. Robolectric's own clock only moves its fake time on; it still does, here too.
 */
@Implements(SystemClock.class)
public class PhoneClock extends ShadowPausedSystemClock {
	@Implementation
	protected static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		ShadowPausedSystemClock.sleep(millis);
	}
}
