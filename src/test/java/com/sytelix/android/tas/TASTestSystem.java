/*
 * Settles by rounds until three rounds in a row find no work, or 20 seconds pass. Each round first
 * empties the application shadow's queue of started services, building and starting each one. It
 * then asks every JSAMultiThreadedService seen so far whether intents are running or queued. Last,
 * it idles the main looper and sleeps. The service list and the start counter are static, so they
 * are shared by every call to settle.
 */
package com.sytelix.android.tas;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.service.JSAMultiThreadedService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Does the system's part for a run under Robolectric: starts the services the app asks for, lets
 * their background threads finish and idles the main looper, until nothing is left to do.
 */
public final class TASTestSystem {

    /**
     * Services stay in this list after they go idle, so every later round checks them again.
     */
    private static final List<JSAMultiThreadedService> sServices = new ArrayList<JSAMultiThreadedService>();
    private static int sStartId;

    private TASTestSystem() {
    }

    @SuppressWarnings("unchecked")
    public static void settle() {
        Application application = RuntimeEnvironment.getApplication();
        // If a service never empties, the 20 second deadline ends the loop, and settle returns
        // normally with that work still unfinished.
        long deadline = System.currentTimeMillis() + 20000L;
        int quietRounds = 0;

        // Three quiet rounds are needed, not one, because the looper idle at the end of a round
        // can start services or queue intents that only show up in the next round.
        while (quietRounds < 3 && System.currentTimeMillis() < deadline) {
            boolean busy = false;

            Intent intent;
            while ((intent = shadowOf(application).getNextStartedService()) != null) {
                try {
                    Class<? extends Service> serviceClass = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                    // create() runs onCreate. onStartCommand is then called by hand with flags 0,
                    // in place of the system. The pre-increment makes the first start id 1.
                    Service service = Robolectric.buildService(serviceClass, intent).create().get();
                    if (service instanceof JSAMultiThreadedService) {
                        sServices.add((JSAMultiThreadedService) service);
                    }
                    service.onStartCommand(intent, 0, ++sStartId);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                busy = true;
            }

            for (JSAMultiThreadedService service : sServices) {
                busy |= service.getRunningIntentCount() > 0 || service.getQueuedIntentCount() > 0;
            }

            shadowOf(Looper.getMainLooper()).idle();
            try {
                // In the worst case the loop still has to wait out three quiet rounds, at least
                // 150 ms in all.
                Thread.sleep(busy ? 20 : 50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // Any busy round resets the count, so the pattern quiet, quiet, busy, quiet, quiet,
            // quiet ends only after the sixth round.
            quietRounds = busy ? 0 : quietRounds + 1;
        }
        // A final idle runs anything posted to the main looper during the last sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
