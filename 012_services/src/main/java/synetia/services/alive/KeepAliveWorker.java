/*
 * Pings one connection on its own thread, which starts as soon as the worker is constructed. The
 * loop waits a minute between pings, or five seconds after a failed ping, until stop sets the
 * flag. The flag is checked only after each sleep, so a stop can take up to a minute to take
 * effect.
 */
package synetia.services.alive;

import synetia.common.debug.Debug;
import synetia.common.debug.SyneTiaTraceException;
import synetia.common.model.IConnection;
import synetia.services.debug.Option;

public class KeepAliveWorker implements Runnable {

	private Debug logger = Debug.getInstance();
	private final IConnection connection;
	private boolean fStop = false;
	
	public KeepAliveWorker(IConnection connection) {
		
		this.connection = connection;
		fStop = false;
		Thread thread = new Thread(this, "Keep alive worker for " + connection.getName());
		// Daemon, so this thread does not keep the JVM running.
		thread.setDaemon(true);
		thread.start();
	}
	
	public void stop() {
		
		logger.debug(Option.keepAlive, "Keep alive worker stop requested." , new SyneTiaTraceException());
		fStop= true;
	}
	
	public void run() {
	
		logger.debug(Option.conn, Thread.currentThread().getName() + " started.");
		
		try {
			// always start with sleep
			Thread.sleep(60000L);
			
			while (!fStop) {
				boolean alive = connection.ping();
				logger.debug(Option.keepAlive, "Connection " + connection.getName() + " alive: " + alive);
				if (!alive) Thread.sleep(5000L);
				else Thread.sleep(60000L);
			} 	
		} 
		catch (InterruptedException e) {
			// exit
		}
	}
}
