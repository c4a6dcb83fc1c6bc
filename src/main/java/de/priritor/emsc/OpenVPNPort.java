/*
 * Carries UDP datagrams between a local socket and a Connection as frames. start binds the socket
 * on the given port and runs listener on its own thread. The listener wraps each received datagram
 * in a frame tagged with the sender's association number and sends it over the connection. Frames
 * going the other way reach receiveFrame, which finds the association by stream id and sends the
 * data to that association's address and port. stop closes the socket, which ends the listener
 * loop, and periodic expires associations at most once per RUN_EVERY milliseconds.
 */
package de.priritor.emsc;

import de.priritor.Barfers;
import de.priritor.Log;
import de.priritor.ems.Connection;
import de.priritor.ems.Frame;

import java.io.IOException;
import java.util.Arrays;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

public class OpenVPNPort
        {
        static final int MIN_BUFFERSIZE = 1500;
        /**
         * Milliseconds a frame stays valid after its datagram arrives.
         */
        static final int MAX_AGE = 10000;
        /**
         * The hog index is the datagram length times this factor; a 1000-byte datagram gets 4000.
         */
        static final int HOG_FACTOR = 4;
        static final int RUN_EVERY = 20000;
        /**
         * Static, so all instances share it and the throttle in periodic applies to all of them at
         * once.
         */
        static volatile long lastTimeRun;

        EMS ems;
        Connection connection;
        int port;
        DatagramSocket ds;

        public OpenVPNPort(EMS ems, Connection c, int port)
            {
            this.ems = ems;
            connection = c;
            this.port = port;
            }

        public boolean start()
            {
            try
                {
                ds = new DatagramSocket(port);
                }
            catch (java.io.IOException e)
                {
                Log.getLog().error("could not create OpenVPN socket on port "+port+", it's probably in use");
                this.stop();
                return false;
                }

            Thread t = new Thread(new Runnable()
                {
                public void run()
                    {
                    try
                        {
                        OpenVPNPort.this.listener();
                        }
                    catch (Exception e) { Barfers.barf("OpenVPNPort", e); }
                    }
                });
            t.setName("OpenVPN listener");
            t.start();
            return true;
            }

        public void stop()
            {
            if (ds != null)
                {
                // Closing the socket makes a blocked receive throw, and setting ds to null ends
                // the listener's while loop.
                try { ds.close(); } catch (Exception e) { }
                ds = null;
                }
            connection = null;
            ems = null;
            }

        void listener()
            {
            while (ds != null)
                {
                // A fresh buffer on every pass, large enough for the biggest UDP datagram; the
                // Frame gets its own copy trimmed to the datagram's length.
                byte[] buffer = new byte[65535];
                DatagramPacket dp = new DatagramPacket(buffer, buffer.length);
                try { ds.receive(dp); }
                catch (NullPointerException e)
                    {
                    // Raised when stop sets ds to null between the loop check and the receive.
                    break;
                    }
                catch (java.io.IOException e)
                    {
                    break;
                    }


                OpenVPNAssociation a = OpenVPNAssociation.get(this, dp.getAddress(), dp.getPort());

                long now = System.currentTimeMillis();
                a.used(now);
                int length = dp.getLength();

                // Only the first getLength() bytes are valid, so only those are copied into the
                // frame.
                Frame f = Frame.getInstance(Frame.FRAME_OPENVPN, a.number, 0, Arrays.copyOf(dp.getData(), length), length);

                f.setHogIndex(length * HOG_FACTOR);
                f.setExpiry(now + MAX_AGE);

                boolean hasworked = false;

                // Read once into a local variable so that a concurrent stop cannot null it between
                // the check and the call.
                Connection c = connection;
                if (c != null) hasworked = c.sendFrame(f, f.getHogIndex(), true);

                }
            }

        public void receive(Frame f, OpenVPNAssociation a)
            {
            DatagramPacket dp = new DatagramPacket(f.getDataBuffer(), f.getDataLength(), a.openvpn_addr, a.openvpn_port);
            // Any send failure, including one on a socket that stop has already set to null,
            // destroys the association.
            try { ds.send(dp); }
            catch (NullPointerException e)
                {
                a.destroy();
                return;
                }
            catch (java.io.IOException e)
                {
                a.destroy();
                return;
                }
            }

        public static void receiveFrame(Frame f)
            {
            // Frames of any type other than 24, and frames whose stream id has no association, are
            // dropped.
            if (f.getType() != (8 + 16)) return;
            int id = f.getStreamId();
            OpenVPNAssociation a = OpenVPNAssociation.get(id);
            if (a == null) return;
            OpenVPNPort ovpnp = a.ovpnp;
            if (ovpnp != null) ovpnp.receive(f, a);
            }

        public static void periodic(long now)
            {
            // Example: with lastTimeRun at 0, a call at now 15000 does nothing, and a call at
            // 20000 runs and records 20000.
            if (now - lastTimeRun < RUN_EVERY) return;
            lastTimeRun = now;

            run_periodic(now);
            }

        static void run_periodic(long now)
            {
            OpenVPNAssociation.expire_all(now);
            }
        }
