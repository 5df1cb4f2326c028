package quaretia.io.quaretia;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import backend.BackendStandIn;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;

/**
 * A fresh backend stand-in for each test, what sign-in does before these screens open, and
 * waiting for their tasks.
 */
abstract class Screens {
    static BackendStandIn backend;

    @Before
    public void startBackend() throws Exception {
        // A fresh instance per test reloads data.json, so members and statuses stored by one test
        // never reach another.
        backend = new BackendStandIn();
        backend.start();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /**
     * instId "1" selects the institute whose roles, branches and members the tests read. userId
     * "11" is what saves record as updatedBy.
     */
    static final String ADMIN = "{\"userId\":\"11\",\"instId\":\"1\",\"roleId\":\"2\",\"branchId\":\"1\"}";

    /** Stores the signed-in admin as sign-in does. */
    static void signIn(Context context) {
        context.getSharedPreferences("eka5398", Context.MODE_PRIVATE).edit().putString("adminObj", ADMIN).commit();
    }

    /** Runs the main looper until the condition holds: AsyncTasks post their results there. */
    static void idleUntil(BooleanSupplier condition) {
        // Capped at 20 seconds so a task that never finishes fails the test instead of hanging it.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the screen");
            }
            try {
                // The short sleep gives the background HTTP threads time to post their results to
                // the main looper.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
