package de.priritor.ems;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;

class FrameBufferArrayTest {

	static Frame data() {
		return Frame.getInstance(Frame.FRAME_STREAM_DATA, 4, 0, new byte[] { 1, 2, 3 });
	}

	static Frame received(int seqno) {
		return Frame.getInstance(Frame.FRAME_STREAM_DATA, 4, seqno, new byte[] { (byte) seqno });
	}

	@Test
	void sendWindowNumbersFramesAndHandsThemOutInOrder() {
		FrameBuffer q = new FrameBufferArray(10);
		Frame a = data(), b = data();
		q.enqueue(a, false);
		q.enqueue(b, false);

		assertEquals(1, a.getSeqNo());
		assertEquals(2, b.getSeqNo());
		assertSame(a, q.dequeue());
		assertSame(b, q.dequeue());
		assertNull(q.dequeue());
		assertEquals(2, q.size());
	}

	@Test
	void ackFreesUpToItsNumberAndResendStartsAtFirstUnacked() {
		FrameBuffer q = new FrameBufferArray(10);
		for (int i = 0; i < 3; i++)
			q.enqueue(data(), false);
		while (q.dequeue() != null)
			;

		assertTrue(q.ack(2));
		assertFalse(q.ack(1));
		assertEquals(1, q.size());
		assertEquals(3, q.firstSeq());
		assertNull(q.fetch(2));
		q.resetDequeue();
		assertEquals(3, q.dequeue().getSeqNo());
	}

	@Test
	void pushbackAndFetchGiveTheFrameOfThatNumberAgain() {
		FrameBuffer q = new FrameBufferArray(10);
		q.enqueue(data(), false);
		q.enqueue(data(), false);
		q.dequeue();
		Frame second = q.dequeue();

		q.pushback(second);
		assertSame(second, q.dequeue());
		assertSame(second, q.fetch(2));
	}

	@Test
	void receiveWindowDeliversOnlyInOrder() {
		FrameBuffer r = new FrameBufferArray(4);
		assertTrue(r.enqueue(received(2), true));
		assertNull(r.dequeue_first());
		assertFalse(r.wouldDequeue());

		assertTrue(r.enqueue(received(1), true));
		assertEquals(1, r.dequeue_first().getSeqNo());
		assertEquals(2, r.dequeue_first().getSeqNo());
		assertFalse(r.enqueue(received(2), true), "already delivered");
		assertFalse(r.enqueue(received(7), true), "beyond the window");
	}

	@Test
	void fullSendWindowWaitsForAnAck() throws Exception {
		FrameBuffer q = new FrameBufferArray(1);
		q.enqueue(data(), false);
		AtomicBoolean queued = new AtomicBoolean();
		Thread t = new Thread(() -> queued.set(q.enqueue(data(), false)));
		t.start();
		t.join(300);
		assertTrue(t.isAlive());

		q.ack(1);
		t.join(2000);
		assertTrue(queued.get());
		assertEquals(2, q.dequeue().getSeqNo());
	}

	@Test
	void stopReleasesAWaitingEnqueueWithFailure() throws Exception {
		FrameBuffer q = new FrameBufferArray(1);
		q.enqueue(data(), false);
		AtomicBoolean queued = new AtomicBoolean(true);
		Thread t = new Thread(() -> queued.set(q.enqueue(data(), false)));
		t.start();
		t.join(200);

		q.stop();
		t.join(2000);
		assertFalse(queued.get());
		assertNull(q.dequeue());
	}

	@Test
	void framesOfOtherStreamsOrUnnumberedAreNotEqual() {
		Frame a = Frame.getInstance(Frame.FRAME_STREAM_DATA, 4, 1), b = Frame.getInstance(Frame.FRAME_STREAM_DATA, 5, 1);
		assertFalse(a.equals(b));
		assertTrue(a.compareTo(b) < 0 && b.compareTo(a) > 0);
		assertFalse(received(1).equals(data()));
		assertTrue(received(1).equals(received(1)));
	}
}
