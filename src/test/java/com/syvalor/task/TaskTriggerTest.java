package com.syvalor.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.Test;

/**
 * Next fire times of the three triggers, from a fixed start and from a start in the past.
 */
public class TaskTriggerTest {

	private static Calendar cal(int y, int m, int d, int h, int mi, int s) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(y, m - 1, d, h, mi, s);
		return c;
	}

	/** the first fire time, then each next one stepped from the last */
	private static Calendar[] fires(TaskTrigger trigger, int n) {
		CronTaskTrigger.Task1 task = new CronTaskTrigger.Task1(trigger);
		Calendar[] arr = new Calendar[n];
		for (int i = 0; i < n; i++) {
			arr[i] = task.calcNextFireTime();
			task.lastFireTime = arr[i];
		}
		return arr;
	}

	@Test
	public void simpleTriggerFromFixedAndPastStart() {
		SimpleTaskTrigger t = new SimpleTaskTrigger();
		Calendar start = cal(2100, 1, 1, 10, 0, 0);
		t.setStartTime(start);
		t.setRepeatInterval(90);
		t.setEndTime(cal(2100, 1, 1, 10, 3, 0));
		Calendar[] f = fires(t, 4);
		assertEquals(cal(2100, 1, 1, 10, 0, 0), f[0]);
		assertEquals(cal(2100, 1, 1, 10, 1, 30), f[1]);
		assertEquals(cal(2100, 1, 1, 10, 3, 0), f[2]);
		assertNull(f[3]);
		assertEquals(cal(2100, 1, 1, 10, 0, 0), t.getStartTime());

		// past start: the next step of the 10 s grid after now
		Calendar past = Calendar.getInstance();
		past.add(Calendar.MILLISECOND, -25300);
		long pastMs = past.getTimeInMillis();
		t = new SimpleTaskTrigger();
		t.setStartTime(past);
		t.setRepeatInterval(10);
		long before = System.currentTimeMillis();
		long next = fires(t, 1)[0].getTimeInMillis();
		assertTrue(next >= before && next < before + 10000);
		assertEquals(0, (next - pastMs) % 10000);
		assertEquals(pastMs, t.getStartTime().getTimeInMillis());
	}

	@Test
	public void dateIntervalTriggerFromFixedAndPastStart() {
		DateIntervalTaskTrigger t = new DateIntervalTaskTrigger();
		t.setStartTime(cal(2100, 1, 31, 8, 0, 0));
		t.setRepeatInterval(1);
		t.setRepeatIntervalUnit(DateIntervalTaskTrigger.UNIT_MONTH);
		Calendar[] f = fires(t, 3);
		assertEquals(cal(2100, 1, 31, 8, 0, 0), f[0]);
		assertEquals(cal(2100, 2, 28, 8, 0, 0), f[1]);
		assertEquals(cal(2100, 3, 31, 8, 0, 0), f[2]);
		// past start on the 31st: the next fire keeps the day where the month has it
		t.setStartTime(cal(2000, 1, 31, 8, 0, 0));
		Calendar monthly = fires(t, 1)[0];
		assertEquals(Math.min(31, monthly.getActualMaximum(Calendar.DAY_OF_MONTH)), monthly.get(Calendar.DAY_OF_MONTH));

		t = new DateIntervalTaskTrigger();
		t.setStartTime(cal(2100, 1, 1, 8, 0, 0));
		t.setRepeatInterval(2);
		t.setRepeatIntervalUnit(DateIntervalTaskTrigger.UNIT_HOUR);
		t.setEndTime(cal(2100, 1, 1, 11, 0, 0));
		f = fires(t, 3);
		assertEquals(cal(2100, 1, 1, 10, 0, 0), f[1]);
		assertNull(f[2]);

		// past start, seconds: 10 s late with a 3 s interval gives the step at +12 s
		for (int unit : new int[] { DateIntervalTaskTrigger.UNIT_SECOND, DateIntervalTaskTrigger.UNIT_MINUTE }) {
			int unitMs = unit == DateIntervalTaskTrigger.UNIT_SECOND ? 1000 : 60000;
			Calendar past = Calendar.getInstance();
			past.add(Calendar.MILLISECOND, -10 * unitMs);
			long pastMs = past.getTimeInMillis();
			t = new DateIntervalTaskTrigger();
			t.setStartTime(past);
			t.setRepeatInterval(3);
			t.setRepeatIntervalUnit(unit);
			long before = System.currentTimeMillis();
			long next = fires(t, 1)[0].getTimeInMillis();
			assertTrue(next >= before && next <= before + 3 * unitMs);
			assertEquals(0, (next - pastMs) % (3 * unitMs));
			assertEquals(pastMs, t.getStartTime().getTimeInMillis());
		}
	}

	@Test
	public void cronTriggerFromFixedAndPastStart() throws Exception {
		// missed slots kept: each fire follows the last one
		CronTaskTrigger t = new CronTaskTrigger() {
			public boolean isSkipMisFire() {
				return false;
			}
		};
		t.setCronExpression("0 0/30 9-17 * * ?");
		t.setStartTime(cal(2100, 1, 1, 8, 10, 0));
		Calendar[] f = fires(t, 2);
		assertEquals(cal(2100, 1, 1, 9, 0, 0), f[0]);
		assertEquals(cal(2100, 1, 1, 9, 30, 0), f[1]);
		// the start stays as set, so a second task starts at the same first time
		assertEquals(cal(2100, 1, 1, 8, 10, 0), t.getStartTime());
		assertEquals(cal(2100, 1, 1, 9, 0, 0), fires(t, 1)[0]);

		CronTaskTrigger.Task1 task = new CronTaskTrigger.Task1(t);
		task.lastFireTime = cal(2100, 1, 1, 17, 30, 0);
		assertEquals(cal(2100, 1, 2, 9, 0, 0), task.calcNextFireTime());
		t.setEndTime(cal(2100, 1, 2, 8, 0, 0));
		assertNull(task.calcNextFireTime());

		// past start, and missed slots skipped: the first cron time after now
		t = new CronTaskTrigger();
		t.setCronExpression("0 0/30 * * * ?");
		t.setStartTime(cal(2000, 1, 1, 0, 0, 0));
		long before = System.currentTimeMillis();
		Calendar next = fires(t, 1)[0];
		assertTrue(next.getTimeInMillis() > before && next.getTimeInMillis() <= before + 30 * 60000);
		assertEquals(0, next.get(Calendar.MINUTE) % 30);
		assertEquals(0, next.get(Calendar.SECOND));
		task = new CronTaskTrigger.Task1(t);
		task.lastFireTime = cal(2000, 1, 1, 9, 0, 0);
		assertEquals(next, task.calcNextFireTime());

		// no fire time left: null, so the task is unscheduled
		t.setCronExpression("0 0 0 1 1 ? 2001");
		assertNull(fires(t, 1)[0]);
		assertNull(task.calcNextFireTime());

		try {
			t.setCronExpression("0 0/30 x");
			fail();
		} catch (java.text.ParseException e) {
			assertEquals("0 0 0 1 1 ? 2001", t.getCronExpression());
		}
	}
}
