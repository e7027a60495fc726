/*
 * Runs one intent through a service built with the plain thread type and records, on the handling
 * thread, its priority. The test expects that thread to run at background priority while the
 * test's own thread keeps the priority it had before. A latch lets the test wait up to ten seconds
 * for the work, and the volatile field carries the priority across threads.
 */
package nz.co.meldavia.android.service;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Process;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JSAMultiThreadedServiceTest {

    public static class PlainThreadService extends JSAMultiThreadedService {
        final CountDownLatch mHandled = new CountDownLatch(1);
        volatile int mWorkerPriority;

        public PlainThreadService() {
            super("plain", 1, ThreadType.THREAD);
        }

        @Override
        protected void onHandleIntent(Intent intent) {
            // Read on the worker thread, so it shows that thread's priority.
            mWorkerPriority = Process.getThreadPriority(Process.myTid());
            mHandled.countDown();
        }
    }

    @Test
    public void aPlainThreadServiceLowersItsWorkerNotTheMainThread() throws Exception {
        int mainPriority = Process.getThreadPriority(Process.myTid());
        PlainThreadService service = Robolectric.buildService(PlainThreadService.class).create().get();

        // No flags, start id 1.
        service.onStartCommand(new Intent(), 0, 1);
        // The await result is not checked; the assertions run once it returns.
        service.mHandled.await(10, TimeUnit.SECONDS);

        // The calling thread's priority must be unchanged by starting the service.
        assertEquals(mainPriority, Process.getThreadPriority(Process.myTid()));
        assertEquals(Process.THREAD_PRIORITY_BACKGROUND, service.mWorkerPriority);
    }
}
