/*
 * Declares operations on a sequence-numbered buffer of Frame objects: enqueueing, dequeueing,
 * acknowledging and fetching by seqno, pushing frames back, resizing and stopping; this file
 * defines no behavior itself.
 */
package de.priritor.ems;

public interface FrameBuffer {
	public  void resize(int size);
	public  int firstSeq();
	public  void stop();
	public  boolean stopped();
	public  int size();
	public  int getDequeued();
	public  int getAcked();
	public  boolean enqueue(Frame f);
	public  boolean enqueue(Frame f, boolean overwrite);
	public  boolean ack(int seqno);
	public  boolean ack(int seqno, boolean debug);
	public  Frame dequeue();
	public  boolean wouldDequeue();
	public  void resetDequeue();
	public  Frame dequeue_first();
	public  void pushback(Frame f);
	public  Frame fetch(int seqno);
}
