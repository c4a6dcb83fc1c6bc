package de.priritor.ems;

import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.ConcurrentSkipListMap;

public class StreamRegisterConcurrent implements StreamRegister {

	protected final ConcurrentSkipListMap<Integer, Stream> streams;
	/**
	 * The count is kept apart from the map and changed only under this object's lock. add()
	 * increments it only when the stream id was not registered before.
	 */
	protected int size;

	public StreamRegisterConcurrent() {
		streams = new ConcurrentSkipListMap<Integer, Stream>();
		size = 0;
	}

	public synchronized int add(Stream s) {
		if (streams.put(s.getStreamId(), s) == null) size++;
		return size;
	}

	public synchronized int remove(Stream s) {
		return (remove(s.getStreamId()));
	}

	public synchronized int remove(int stream_id) {
		if (streams.remove(stream_id) != null) size--;
		return size;
	}

	public synchronized Stream get(int stream_id) {
		return streams.get(stream_id);
	}

	public synchronized int size() {
		return size;
	}

	public synchronized Stream[] getAll() {
		Collection<Stream> coll = streams.values();
		Stream[] ss = new Stream[coll.size()];
		ss = coll.toArray(ss); // never null, but may be filled with null
		return ss;
	}

	/** Calls {@link Stream#periodic(long)} on every registered stream. */
	public void doPeriodic(long now) {
		Collection<Stream> coll = streams.values();
		Iterator<Stream> i = coll.iterator();
		while (i.hasNext()) {
			Stream s = i.next();
			s.periodic(now);
		}
	}

	public synchronized void removeAll() {
		if (size > 0)
			streams.clear();
		size = 0;
	}


}
