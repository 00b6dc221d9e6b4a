/*
 * Runs one background thread that takes image requests from a queue, executes each and posts the
 * bitmap through TaskDispatcher as a BitmapDisplayTask. enqueue adds work and signals the
 * condition the thread waits on while the queue is empty. Owner lifecycle events set the state:
 * pause idles the thread, resume restarts processing, and destroy clears the queue, posts a
 * RemoveWorkerTask and ends the thread.
 */
package org.garlavio.messenger.util.barelo;

import android.graphics.Bitmap;

import app.widgets.image.BitmapDisplayTask;
import app.widgets.image.ImageRequest;
import app.widgets.image.RemoveWorkerTask;
import app.widgets.image.TaskDispatcher;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.OnLifecycleEvent;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class BareloWorker implements Runnable, LifecycleObserver {

    public static enum WorkerState
    {
        RUNNING, PAUSED, STOPPED
    }

    public LifecycleOwner owner;
    /**
     * Volatile because lifecycle callbacks write it while the worker loop reads it, often without
     * holding the lock.
     */
    public volatile WorkerState state;
    public Thread workerThread;
    public Lock lock = new ReentrantLock();
    public Condition notEmpty = lock.newCondition();

    /**
     * Guarded by lock; enqueue adds at the tail and the worker polls the head, so requests run in
     * arrival order.
     */
    public Deque<ImageRequest> pendingTasks = new ArrayDeque<>();

    public BareloWorker(LifecycleOwner owner) {
        this.owner = owner;
        this.state = WorkerState.RUNNING;
        this.workerThread = new Thread(this);
        this.owner.getLifecycle().addObserver(this);
        this.workerThread.start();
    }

    public LifecycleOwner getOwner() {
        return owner;
    }

    public void enqueue(ImageRequest request)
    {
        lock.lock();
        try {
            this.pendingTasks.add(request);
            notEmpty.signal();
        } finally {
            lock.unlock();
        }
    }

    public final void setState(WorkerState state)
    {
        this.state = state;
        // The interrupt breaks the worker out of notEmpty.await or the PAUSED sleep, so the new
        // state takes effect at once.
        this.workerThread.interrupt();
    }

    @Override
    public void run()
    {
        while (true)
        {
            switch (state)
            {
                case RUNNING:
                    ImageRequest request = null;
                    lock.lock();
                    try
                    {
                        // Loops because await can also return through an interrupt; waiting stops
                        // once a request is queued or the state leaves RUNNING.
                        while (state == WorkerState.RUNNING && pendingTasks.isEmpty())
                        {
                            try
                            {
                                // await releases the lock while waiting, which lets enqueue add a
                                // request.
                                notEmpty.await();
                            }
                            catch (InterruptedException ignore)
                            {
                            }
                        }

                        // If the state changed meanwhile, requests stay queued, request stays null and
                        // the outer loop handles the new state. A pause and resume in between can
                        // leave the queue empty, and then request stays null as well.
                        if (state == WorkerState.RUNNING)
                        {
                            request = pendingTasks.poll();
                        }
                    }
                    finally
                    {
                        lock.unlock();
                    }

                    if (request == null)
                    {
                        break;
                    }

                    try
                    {
                        // Runs outside the lock so enqueue is not blocked during loading; an
                        // exception skips the display task and the loop moves on.
                        Bitmap b = request.execute();
                        TaskDispatcher.post(new BitmapDisplayTask(request, b));
                    }
                    catch (Exception e)
                    {
                    }
                    break;

                case PAUSED:
                    // idle until a state change interrupts the thread
                    try
                    {
                        // Five minutes (300000 ms); if no interrupt arrives and the state is still
                        // PAUSED, the loop just sleeps again.
                        Thread.sleep(5 * 60 * 1000);
                    }
                    catch (InterruptedException ignore)
                    {
                    }
                    break;
                case STOPPED:
                    lock.lock();
                    try
                    {
                        pendingTasks.clear();
                    }
                    finally
                    {
                        lock.unlock();
                    }

                    // Returning ends the thread for good; a later RUNNING state does not restart
                    // it.
                    TaskDispatcher.post(new RemoveWorkerTask(this));
                    return;
            }
        }
    }


    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void onOwnerDestroyed()
    {
        setState(WorkerState.STOPPED);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void onOwnerPaused()
    {
        setState(WorkerState.PAUSED);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void onOwnerResumed()
    {
        setState(WorkerState.RUNNING);
    }
}
