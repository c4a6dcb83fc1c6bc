package de.priritor.ems;

import de.priritor.Barfers;
import de.priritor.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;

public abstract
class
AbstractPort
{
	static final int PRIO_LISTEN_ON_PORT = 2;
	static final int PRIO_ACCEPT = 3;

	protected Connection sc;
	protected int localport;
	protected String remotehost;
	protected int remoteport;

	private ServerSocket sock;
	private boolean stopListening;
	private Thread t;
	long last_reset;
	int count;

	public
	AbstractPort(Connection conn, int localport, final String remotehost, int remoteport)
	throws IOException
	{
		stopListening = false;
		sc = conn;
		this.localport = localport;
		this.remotehost = remotehost;
		this.remoteport = remoteport;

		/* Try up to 10 times to bind on the port, waiting a second
		 * between the attempts.
		 */
		int bind_count = +10;
		while (sock == null && --bind_count >= 0) {
			try {
				sock = new ServerSocket();
				SocketAddress sa = new InetSocketAddress(localport);
				sock.setReuseAddress(true);
				/* backlog of 100 pending connections */
				sock.bind(sa, 100);
			} catch (IOException e) {
				int l = 4;
				String r = "some other application is probably using it";
				if (bind_count > 0) {
					l = 2;
					r = "will retry in a second";
				}
				Log.getLog().log(l, "Could not create socket on port " + localport + ", " + r);
				if (sock != null) {
					try {
						sock.close();
					} catch (IOException ce) {
						/* nothing */
					}
				}
				sock = null;
				if (bind_count > 0) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException eee) {
						break;
					}
				}
			}
		}
		if (sock == null) {
			return;
		}
	}

	public void
	start()
	{
		t = new Thread(new Runnable()
		{
			public void
			run()
			{
				try {
					listenOnPort();
				} catch (Exception e) {
					Barfers.barf("AbstractPort", e);
				}
			}
		});
		t.setName("Port");
		t.setPriority(PRIO_LISTEN_ON_PORT);
		t.start();
	}

	private void
	listenOnPort()
	{
		while (!stopListening) {
			/* Paranoia: count how often we accept() connections
			 * per second.
			 */
			count++;
			long now = System.currentTimeMillis();
			if (count > 100) {
				double cps = ((double) count / (now - last_reset + 1)) * 1000;
				StringBuilder sb = new StringBuilder(128);
				sb.append("AbstractPort: unusually high number of accepts on port ");
				sb.append(localport);
				sb.append(':');
				sb.append(' ');
				sb.append(cps);
				sb.append(" per second");
				System.out.println(sb.toString());
				count = 0;
				last_reset = now;
			} else if (now - last_reset > 10000) {
				count = 0;
				last_reset = now;
			}

			final Socket s;
			try {
				s = sock.accept();
			} catch (IOException e) {
				if (!stopListening) {
					Log.getLog().error("Could not accept connection on local port " + localport + ", " + e.getMessage());
					e.printStackTrace();
					stopListening = true;
				}
				continue;
			} catch (NullPointerException e) {
				/* sock is null when binding failed in the
				 * constructor.
				 */
				stopListening = true;
				continue;
			}

			/* disable Nagle's algorithm on the accepted socket */
			try {
				s.setTcpNoDelay(true);
			} catch (IOException e) {
				if (!stopListening) {
					Log.getLog().debug("Could not set TCP NODELAY after accepting on local port " + localport + ", this might have a performance impact");
				}
			}

			try {
				s.setKeepAlive(true);
			} catch (IOException e) {
				if (!stopListening) {
					Log.getLog().debug("Could not set TCP KEEPALIVE option after accepting on local port " + localport);
				}
			}

			Thread thread = new Thread(new Runnable()
			{
				public void
				run()
				{
					try {
						do_accept(s);
					} catch (Exception e) {
						Barfers.barf("AbstractPort.listenOnPort", e);
					}
				}
			});
			thread.setName("accept");
			thread.setPriority(PRIO_ACCEPT);
			thread.start();
		}
	}

	protected abstract void do_accept(Socket s);

	public void
	stop()
	{
		stopListening = true;
		try {
			if (sock != null) {
				sock.close();
			}
		} catch (IOException e) {
			/* nothing */
		}
		if (t != null) {
			t.interrupt();
		}
	}

	public int
	getPort()
	{
		return localport;
	}
}
