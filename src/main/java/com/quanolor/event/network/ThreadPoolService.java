/*
 * Runs ServiceCommand objects, sent as parcelable intent extras, on background threads inside an
 * Android service that holds a partial wake lock from onCreate to onDestroy. Each accepted start
 * request puts its id in startIdQueue. When a command finishes or is rejected, the id at the queue
 * head is handed to stopSelf, so the service winds down once the work drains. Commands that ask
 * for serialized execution go through an inner executor that feeds tasks one at a time into the
 * shared pool; the others go straight to the pool. An intent without a command is logged and its
 * start id is stopped at once.
 */
package com.quanolor.event.network;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;

import com.quanolor.event.EventsApplication;
import com.quanolor.event.GlomperLogger;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class ThreadPoolService extends Service {

    private static final GlomperLogger log = GlomperLogger.getLogger();

    /**
     * Key under which both getServiceCommand and handleIntent look up the parcelable command: the
     * package name plus ".EXTRA_COMMAND".
     */
    static final String EXTRA_COMMAND = ThreadPoolService.class.getPackage().getName() + ".EXTRA_COMMAND";
    /**
     * Holds one id per accepted request. Service.stopSelf(int) stops the service only when the id
     * equals the newest start id, so the service keeps running while later requests are still
     * expected.
     */
    private final ConcurrentLinkedQueue<Integer> startIdQueue = new ConcurrentLinkedQueue<Integer>();
    private final static ThreadFactory threadFactory = new ThreadFactory() {
        @Override
        public Thread newThread (Runnable r){
            Thread thread = new Thread(r, "[ThreadPoolService]");
            // Daemon threads do not keep the process's JVM alive on their own.
            thread.setDaemon(true);
            return thread;
        }

    };
    /**
     * A SynchronousQueue holds no tasks, so a task runs only if an idle thread exists or a new one
     * can be created. With 128 threads busy, execute and submit throw RejectedExecutionException.
     * Threads above the two core threads end after two idle seconds.
     */
    private final ExecutorService pool = new ThreadPoolExecutor(2, 128, 2, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(), threadFactory);
    private PowerManager.WakeLock wakeLock;

    /**
     * A fair semaphore with one permit, shared by every instance, grants waiting threads in
     * arrival order.
     */
    public static Semaphore createSemaphore = new Semaphore(1, true);
    /**
     * A fair lock: the longest-waiting thread acquires it next.
     */
    public static ReentrantLock friendsLock = new ReentrantLock(true);

    // Executor that serializes all requests
    private final Executor serialExecutor = new Executor() {

        // mTasks and mActive are touched only inside the synchronized methods, so the executor's
        // monitor guards them.
        private final Queue<Runnable> mTasks = new LinkedList<Runnable>();
        private Runnable mActive;

        public synchronized void execute(final Runnable r) {
            // The wrapper schedules the next task in finally, so a task that throws still lets the
            // chain continue.
            mTasks.offer(new Runnable() {
                public void run() {
                    try {
                        r.run();
                    } finally {
                        scheduleNext();
                    }
                }
            });
            // The chain is started only when nothing is active; otherwise the running task's
            // finally picks up the new entry.
            if (mActive == null) {
                scheduleNext();
            }
        }

        // If the pool rejects the task, it is dropped, mActive is cleared and one start id is
        // released, so the next call to execute restarts the chain.
        protected synchronized void scheduleNext() {
            if ((mActive = mTasks.poll()) != null) {
                try {
                    pool.execute(mActive);
                } catch (RejectedExecutionException ree) {
                    log.w(ree, "Command rejected!");
                    mActive = null;
                    stopSelf(startIdQueue.remove());
                }
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, ThreadPoolService.class.getName());
        // Keeps the CPU awake while the service exists; onDestroy releases it.
        wakeLock.acquire();
    }

    @Override
    public void onDestroy() {
        // Interrupts running commands and discards any not yet started.
        pool.shutdownNow();
        if (startIdQueue.size() > 0) {
            log.w("Service shutdown when " + startIdQueue.size() + " still pending");
        }
        wakeLock.release();
        // Each shutdown bumps the application-wide executorId, which is then logged.
        EventsApplication.executorId++;
        log.w("ThreadPoolService shut down: executorId=%d",EventsApplication.executorId);


        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onStart(final Intent intent, final int startId) {
        final ServiceCommand command = getServiceCommand(intent);
        if (command != null) {
            Runnable r = new Runnable() {
                public void run() {
                    try {
                        log.w("Request " + startId + " in " + Thread.currentThread().getId());
                        handleIntent(intent);
                    } catch (Throwable t) {
                        log.e(t, "Cannot handle command");
                    } finally {
                        // Removes the id at the queue head, which is not necessarily this
                        // request's startId.
                        stopSelf(startIdQueue.remove());
                    }
                }
            };
            // The id is queued before submission, so a rejection or a very fast completion always
            // finds an entry to remove.
            startIdQueue.add(startId);

            if (command.serializeExecution()) {
                serialExecutor.execute(r);
            } else {
                try {
                    pool.submit(r);
                } catch (RejectedExecutionException ree) {
                    log.w(ree, "Command rejected!");
                    stopSelf(startIdQueue.remove());
                }

            }
        } else {
            log.w("No ServiceCommand: %s", intent);
            stopSelf(startId);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onStart(intent, startId);
        // The system will not recreate the service on its own after killing it.
        return START_NOT_STICKY;
    }

    private ServiceCommand getServiceCommand(Intent intent) {
        // Requires a non-null intent; returns null when the extra is absent.
        return intent.getParcelableExtra(EXTRA_COMMAND);
    }

    public static volatile int createCounter = 0;


    protected void handleIntent(Intent intent) {
        ServiceCommand command = intent.getParcelableExtra(EXTRA_COMMAND);
        if (command != null) {
            // Runs on a pool thread with the service as context.
            command.execute(this);

        } else {
            log.w("Command not suplied: " + intent);
        }
    }

}
