package hk.edu.lorsatix;

import org.junit.BeforeClass;

import java.util.concurrent.Callable;

import stubserver.SchoolServer;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/** Base of the tests that reach the stand-in school server (stubs/). */
public abstract class ServerTest {
	@BeforeClass
	public static void startServer() {
		SchoolServer.start();
	}

	/** Runs the main looper, where Volley's answers arrive, until done holds or 15 s pass. */
	public static void idleUntil(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 300 && !done.call(); i++) {
			shadowOf(getMainLooper()).idle();
			Thread.sleep(50);
		}
		shadowOf(getMainLooper()).idle();
	}
}
