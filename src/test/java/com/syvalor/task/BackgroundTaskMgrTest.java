package com.syvalor.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * BackgroundTaskMgr runs scheduled tasks at their trigger's times; ThreadPool and TaskDelayQueue
 * under it.
 */
public class BackgroundTaskMgrTest {

	/** records the fire time and the wall clock and thread of each run */
	static class TimedTask extends AbstractTask {
		final String name;
		final TaskTrigger trigger;
		final List<long[]> runs = Collections.synchronizedList(new ArrayList<long[]>());
		final List<String> threads = Collections.synchronizedList(new ArrayList<String>());

		TimedTask(String name, TaskTrigger trigger) {
			this.name = name;
			this.trigger = trigger;
		}

		public String getTaskName() {
			return name;
		}

		public String doIt() {
			runs.add(new long[] { getLastFireTime().getTimeInMillis(), System.currentTimeMillis() });
			threads.add(Thread.currentThread().getName());
			return null;
		}

		protected Calendar calcNextFireTime() {
			return trigger.calcNextFireTime(this);
		}
	}

	private static void waitFor(List<?> list, int size) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (list.size() < size && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
	}

	@Test
	public void scheduledTasksRunAtTheirTimesAndStopOnShutdown() throws Exception {
		BackgroundTaskMgr mgr = new BackgroundTaskMgr("bgTest");
		SimpleTaskTrigger trigger = new SimpleTaskTrigger();
		Calendar start = Calendar.getInstance();
		start.add(Calendar.MILLISECOND, 300);
		trigger.setStartTime(start);
		trigger.setRepeatInterval(1);
		TimedTask task = new TimedTask("every1s", trigger);
		mgr.scheduleTask(task);
		assertSame(task, mgr.getTask("every1s"));
		try {
			mgr.scheduleTask(new TimedTask("every1s", trigger));
			fail();
		} catch (IllegalArgumentException e) {
		}
		mgr.start();
		try {
			waitFor(task.runs, 2);
			assertTrue(task.runs.size() >= 2);
			for (int i = 0; i < 2; i++) {
				long[] run = task.runs.get(i);
				assertEquals(start.getTimeInMillis() + i * 1000, run[0]);
				assertTrue(run[1] >= run[0] && run[1] < run[0] + 900);
				assertTrue(task.threads.get(i).startsWith("bgTest_Worker_"));
			}
		} finally {
			mgr.shutdown();
		}
		assertTrue(mgr.isStop());
		assertNull(mgr.getTask("every1s"));
		assertTrue(mgr.toString().startsWith("TaskPool:\n\nThreadPool:"));
		int cnt = task.runs.size();
		Thread.sleep(1200);
		assertEquals(cnt, task.runs.size());
	}

	@Test
	public void threadPoolRunsWorkOnItsThreads() throws Exception {
		ThreadPool pool = new ThreadPool("tpTest");
		pool.startup();
		final CountDownLatch latch = new CountDownLatch(5);
		final List<String> names = Collections.synchronizedList(new ArrayList<String>());
		try {
			for (int i = 0; i < 5; i++) {
				assertTrue(pool.run(new Runnable() {
					public void run() {
						names.add(Thread.currentThread().getName());
						latch.countDown();
					}
				}, 1, TimeUnit.SECONDS));
			}
			assertTrue(latch.await(5, TimeUnit.SECONDS));
			for (String n : names) {
				assertTrue(n, n.startsWith("tpTest_Worker_"));
			}
		} finally {
			pool.shutdown();
		}
		assertTrue(!pool.isRunning());
		try {
			pool.run(latch::countDown);
			fail();
		} catch (RuntimeException e) {
			assertEquals("ThreadPool is stop!", e.getMessage());
		}
	}

	private static TimedTask queued(String name, long delayMs) {
		TimedTask t = new TimedTask(name, null);
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(System.currentTimeMillis() + delayMs);
		t.setNextFireTime(c);
		return t;
	}

	@Test
	public void taskDelayQueueOrdersByTime() {
		TaskDelayQueue<AbstractTask> q = new TaskDelayQueue<AbstractTask>();
		q.offer(queued("b", -1000));
		q.offer(queued("a", -3000));
		q.offer(queued("later", 60000));
		q.offer(queued("c", -2000));
		try {
			q.offer(queued("a", -500));
			fail();
		} catch (RuntimeException e) {
		}
		assertEquals("a", q.poll().getTaskName());
		assertEquals("c", q.poll().getTaskName());
		assertEquals("b", q.poll().getTaskName());
		assertNull(q.poll());
		// a task taken from the queue may be offered again, and is still known by name
		assertTrue(q.containsTask("a"));
		q.offer(queued("a", -100));
		assertEquals("a", q.poll().getTaskName());
		assertTrue(q.remove(q.getTask("later")));
		assertNull(q.getTask("later"));
	}
}
