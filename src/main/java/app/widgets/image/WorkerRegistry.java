package app.widgets.image;

import androidx.lifecycle.LifecycleOwner;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.garlavio.messenger.util.barelo.BareloWorker;

/**
 * Holds one worker per owner, created on first use.
 */
public class WorkerRegistry {
	public static final Map<LifecycleOwner, BareloWorker> workers = new ConcurrentHashMap<>();

	public static void submit(ImageRequest request) {
		getWorker(request.key).enqueue(request);
	}

	/**
	 * Returns the worker associated with this worker group
	 * <p>
	 * This function creates a new worker if none is created yet.
	 *
	 * @param group Owner of the returned worker.
	 * @return The worker
	 */
	public static BareloWorker getWorker(LifecycleOwner group) {
		// The owner is the map key, so null is rejected.
		if (group == null) throw new NullPointerException();
		BareloWorker worker = workers.get(group);
		if (worker == null) {
			synchronized (workers) {
				// Read again under the lock so a worker created by another caller in between is
				// reused.
				worker = workers.get(group);
				if (worker == null) {
					workers.put(group, worker = new BareloWorker(group));
				}
			}
		}
		return worker;
	}

	public static void removeWorker(BareloWorker worker) {
		synchronized (workers) {
			// After removal, the next request for this owner creates a new worker.
			workers.remove(worker.getOwner());
		}
	}
}
