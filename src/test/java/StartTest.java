/*
 * Boots the shared emulator and waits up to ten seconds for the MIDlet's own canvas to reach the
 * title. It then clears Gamelet's static isMasTrialStarted flag by reflection and runs a second
 * Gamelet's startApp on another thread; as a later launch counted in the same record store, it
 * must leave gameCanvas null.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
	@Test
	public void firstLaunchReachesTheTitleAndTheNextLaunchIsRefused() throws Exception {
		Phone.boot();
		// The emulator's own frame loop runs the splash and loading frames.
		for (int i = 0; i < 200 && Phone.game(Phone.midlet.gameCanvas).state != GameController.STATE_TITLE; i++) {
			Thread.sleep(50);
		}
		assertEquals(GameController.STATE_TITLE, Phone.game(Phone.midlet.gameCanvas).state);

		// A second launch on the same record stores, as after a restart of the phone.
		final Gamelet[] second = new Gamelet[1];
		Thread launch = new Thread() {
			public void run() {
				try {
					java.lang.reflect.Field started = Gamelet.class.getDeclaredField("isMasTrialStarted");
					started.setAccessible(true);
					started.setBoolean(null, false);
					second[0] = new Gamelet();
					second[0].startApp();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		};
		launch.start();
		launch.join();
		assertNotNull(second[0]);
		assertNull(second[0].gameCanvas);
	}
}
