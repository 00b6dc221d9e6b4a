/*
 * Runnable that removes the given worker from WorkerRegistry, found by the worker's owner.
 */
package app.widgets.image;

import org.garlavio.messenger.util.barelo.BareloWorker;

public class RemoveWorkerTask implements Runnable {
	public final BareloWorker worker;

	public RemoveWorkerTask(BareloWorker worker) {
		this.worker = worker;
	}

	@Override
	public void run() {
		WorkerRegistry.removeWorker(worker);
	}
}
