/*
 * Calls a Lua function on a daemon timer after a delay and then once per period, for a fixed
 * number of runs. The task clears itself early when the function's sandbox is gone, and clear()
 * cancels the timer and unrefs the function only once, guarded by the stop flag.
 */
package com.hp.eos.luajava;

import com.hp.eos.android.utils.OSUtils;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class EOSTimer implements LuaTableCompatibleGC {
	private long repeat;
	private boolean stop;
	private Timer timer;

	private final LuaFunction func;
	
	@Override
	public void __gc() {
		clear();
	}

	public EOSTimer(final LuaFunction func, double sec, long rpt) {
		this.func = func;
		repeat = rpt;
		stop = false;
		
		timer = new Timer(true);

		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				if (OSUtils.getSandbox(func.state) == null) {
					// The sandbox no longer exists, so this timer can be cleaned up.
					clear();
					return;
				}
				
				if (!stop) {
					System.out.println("EOSTimer fire");
					func.executeWithoutReturnValue();
				}
				if (--repeat <= 0) {
					clear();
				}
			}
		};

		// Seconds become milliseconds, and the period is kept at least 1 ms because Timer.schedule
		// rejects a non-positive period; for example, sec 0 gives delay 0 and period 1, and sec
		// 1.5 gives 1500 for both.
		long p = (long) (sec * 1000);
		timer.schedule(task, new Date(System.currentTimeMillis() + p), Math.max(p, 1));
	}

	public void clear() {
		if (!stop) {
			stop = true;
			timer.cancel();
			func.unref();
		}
	}
}
