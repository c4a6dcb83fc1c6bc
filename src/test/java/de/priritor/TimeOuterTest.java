package de.priritor;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

class TimeOuterTest {

	@Test
	void firesAndCallsTheCallerBack() throws Exception {
		CountDownLatch fired = new CountDownLatch(1);
		AtomicReference<TimeOuter> seen = new AtomicReference<TimeOuter>();
		TimeOuter to = TimeOuterFactory.create(t -> { seen.set(t); fired.countDown(); }, "test fire");
		to.reschedule(50);
		assertTrue(fired.await(5, TimeUnit.SECONDS));
		assertSame(to, seen.get());
	}

	@Test
	void rescheduleMovesAPendingTimeout() throws Exception {
		CountDownLatch fired = new CountDownLatch(1);
		TimeOuter to = TimeOuterFactory.create(t -> fired.countDown(), "test reschedule");
		to.reschedule(600000);
		to.reschedule(50);
		assertTrue(fired.await(5, TimeUnit.SECONDS));
	}

	@Test
	void periodicFiresAgainAndAgain() throws Exception {
		CountDownLatch fired = new CountDownLatch(3);
		TimeOuter to = TimeOuterFactory.create(t -> fired.countDown(), "test periodic");
		to.periodic(30);
		try {
			assertTrue(fired.await(5, TimeUnit.SECONDS));
		} finally {
			to.cancel();
		}
	}

	@Test
	void cancelledTimeoutDoesNotFire() throws Exception {
		CountDownLatch fired = new CountDownLatch(1);
		TimeOuter to = TimeOuterFactory.create(t -> fired.countDown(), "test cancel");
		to.reschedule(100);
		to.cancel();
		assertFalse(to.scheduled());
		assertFalse(fired.await(400, TimeUnit.MILLISECONDS));
	}
}
