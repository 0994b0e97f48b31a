// Stand-in for the Bukkit 1.7.10 server: runs plug-in work on the server's main thread.
package org.bukkit.scheduler;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {

	/**
	 * Runs the task after delay ticks, then every period ticks; 20 ticks are a second.
	 *
	 * @return the task's id, for cancelTask.
	 */
	int scheduleSyncRepeatingTask( Plugin plugin, Runnable task, long delay, long period );

	void cancelTask( int taskId );

	/**
	 * Calls the callable on the main thread at the next tick; safe to call from any thread.
	 */
	<T> Future<T> callSyncMethod( Plugin plugin, Callable<T> task );
}
