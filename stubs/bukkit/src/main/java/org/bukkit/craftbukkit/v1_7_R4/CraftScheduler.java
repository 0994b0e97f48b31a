// Stand-in for the Bukkit 1.7.10 server: the scheduler, driven by the server's ticks.
package org.bukkit.craftbukkit.v1_7_R4;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;

public class CraftScheduler implements BukkitScheduler {

	private class RepeatingTask {

		final Runnable task;
		final long period;
		long nextTick;

		RepeatingTask( Runnable task, long nextTick, long period ) {
			this.task = task;
			this.nextTick = nextTick;
			this.period = period;
		}
	}

	private long currentTick = 0;
	private int lastTaskId = 0;
	private final Map<Integer, RepeatingTask> repeatingTasks = new HashMap<>();
	private final Queue<FutureTask<?>> syncCalls = new ConcurrentLinkedQueue<>();

	@Override
	public int scheduleSyncRepeatingTask( Plugin plugin, Runnable task, long delay, long period ) {
		// The plugin argument is dropped, so the task keeps running after its plug-in is disabled,
		// unlike Bukkit, which cancels a plug-in's tasks when disabling it.
		repeatingTasks.put( ++lastTaskId, new RepeatingTask( task, currentTick + Math.max( delay, 1 ), Math.max( period, 1 ) ) );
		return lastTaskId;
	}

	@Override
	public void cancelTask( int taskId ) {
		repeatingTasks.remove( taskId );
	}

	@Override
	public <T> Future<T> callSyncMethod( Plugin plugin, Callable<T> task ) {
		FutureTask<T> call = new FutureTask<T>( task ) {

			@Override
			protected void setException( Throwable t ) {
				t.printStackTrace();
				super.setException( t );
			}
		};
		syncCalls.add( call );
		return call;
	}

	/**
	 * One server tick: the calls queued since the last tick, then the repeating tasks now due.
	 */
	public void tick() {
		currentTick++;
		FutureTask<?> call;
		while ( ( call = syncCalls.poll() ) != null ) {
			call.run();
		}
		for ( Integer id : new ArrayList<>( repeatingTasks.keySet() ) ) {
			RepeatingTask repeating = repeatingTasks.get( id );
			if ( repeating != null && repeating.nextTick <= currentTick ) {
				repeating.nextTick += repeating.period;
				try {
					repeating.task.run();
				} catch ( Throwable t ) {
					t.printStackTrace();
				}
			}
		}
	}
}
