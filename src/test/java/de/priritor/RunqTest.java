package de.priritor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class RunqTest {

	static class Job extends Runq_RunnableAdapter {
		final List<Job> log;
		Job(List<Job> log) { this.log = log; }
		@Override
		public void run() { log.add(this); }
	}

	@Test
	void runThisManyRunsTheOldestJobsOnceEach() {
		List<Job> ran = new ArrayList<Job>();
		Job a = new Job(ran), b = new Job(ran), c = new Job(ran);
		Runq q = new Runq();
		q.addOnce(a);
		q.addOnce(b);
		q.addOnce(a);
		q.addOnce(c);
		assertEquals(3, q.size());
		q.runThisMany(2, 0);
		assertEquals(List.of(a, b), ran);
		assertEquals(1, q.size());
	}
}
