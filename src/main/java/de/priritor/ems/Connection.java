/*
 * Declares what a connection carrying many streams offers to them and to other components: session
 * and user identity, bookkeeping for streams whose open is pending, stream id assignment and
 * registration, frame sending, lifecycle and network-change handling, bandwidth, buffer and queue
 * figures, reporting, a task backlog, and access to profile, policer and user interface.
 */
package de.priritor.ems;

import de.priritor.Runq_Runnable;

import java.util.List;
import java.util.Map;

public interface Connection {
  String get_session_id();
  String get_user_name();
  boolean get_user_allow_http();
  boolean get_user_biterrors();
  List<String> getBlockedProtocols();

  ProtocolDetector makeNewProtocolDetector();
  
  ///////////////////////////////////////////////////////////////////////////
  //////////////// Connection internal state functions //////////////////////
  ///////////////////////////////////////////////////////////////////////////

  void registerOpenPending(int streamid);
  /**
   * Undoes registerOpenPending for the same stream id.
   */
  void unregisterOpenPending(int streamid);
  /**
   * The socket is typed Object, so the interface fixes no socket class.
   */
  void registerSocketOpenPending(int streamid, Object socket);
  void closeSocketOpenPending(int streamid);
  boolean isOpenPending(int streamid);
  int getNumOfOpenPending();

  /**
   * Returned as Object, so callers must cast to the implementation's configuration type.
   */
  Object getConfig();
  String figureOutLocalIP();
  boolean isLocalIPAddress(String ip);

  /////////////// Connections Stream Management Functions ///////////////////

  int assignStreamId();
  int getNumOfStreams();
  boolean isServerSide();
  int getState();

  void sendUserMessage(String s);
  void sendNotify(String topic, String s);
  
  boolean registerStream(Stream s);
  void unregisterStream(Stream s);

  boolean tooManyStreams();

  void sendFrame(Frame f);
  void sendFrame(Frame f, int stream_id);
  /**
   * Only this overload reports a boolean result and takes a timeout flag.
   */
  boolean sendFrame(Frame f, int stream_id, boolean timeout);

  ////////////////////// Getting at Basic Stuff //////////////////////////////
  boolean isActive();
  boolean isStopping();
  void stop();

  void  underlyingNetworkHasChanged();

  Profile getProfile();
  String getProtoName();

  ///////////////////////// Getting at various statistics ////////////////////

  int txBandwidth();
  int rxBandwidth();
  int getDesirableQueueSize();
  int txBufferSize();

  Dump dump();
  void gc();

  void report_stream(final Stream stream, String what);
  /**
   * Statistics are keyed by name with untyped values.
   */
  void report(String what, Map<String, Object> stats);
  void report_stream_connection(final Map<String, Object> stats, String what, int level);
  String current_server();

  //////////////// Misc User Visible functions /////////////////////////////
  //////////////////////////////////////////////////////////////////////////

  void backlog(Runq_Runnable task);
  /**
   * Counterpart of backlog for the same Runq_Runnable task.
   */
  void removeFromBacklog(Runq_Runnable task);
  Policer getPolicer();

  //////////////// Functional Controls //////////////////////////////

  boolean fast_retransmit();
  int getMaxBufferSize();
  int getMinBufferSize();
  int getQueueLevel();
  boolean raise_priority();

  //////////////// Misc Objects //////////////////////////////

  UserInterface getUserInterface();
 }
