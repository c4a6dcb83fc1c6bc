/*
 * Builds, when the class loads, three parallel lists of protocol keys, display labels and default
 * ports, where one index describes one protocol in every list. Callers read them by position, so
 * list order is the order in which protocols are offered. The echo entry is added last, and only
 * when the native library is present and the highest privilege level is held, so size() can differ
 * between runs.
 */
package de.priritor.emsc.specific;

import de.priritor.EMSLIB;
import de.priritor.PrivilegeChecker;

import java.util.ArrayList;
import java.util.List;

public class Protocols {
    final static boolean HAVE_GET = true;

    /**
     * The three lists must grow in step; adding to one alone shifts every later pairing.
     */
    final static ArrayList<String> options = new ArrayList<String>();
    final static ArrayList<String> descriptions = new ArrayList<String>();
    final static ArrayList<Integer> defaultport = new ArrayList<Integer>();
    static {
        options.add("https");
        descriptions.add("HTTPS");
        defaultport.add(443);

        options.add("http");
        descriptions.add("HTTP");
        defaultport.add(80);

        options.add("cgi");
        descriptions.add("CGI");
        defaultport.add(80);

        options.add("post");
        descriptions.add("POST");
        defaultport.add(80);
        if (HAVE_GET) {
            options.add("get");
            descriptions.add("GET");
            defaultport.add(80);
        }

        options.add("ftp");
        descriptions.add("FTP");
        defaultport.add(21);

        options.add("udp");
        descriptions.add("UDP");
        defaultport.add(80);

        options.add("dns");
        descriptions.add("DNS");
        defaultport.add(53);

        // echo needs raw sockets, i.e. the native library and the highest privilege level
        if (EMSLIB.available && PrivilegeChecker.hasHighestPrivilegeLevel()) {
            options.add("echo");
            descriptions.add("ECHO");
            defaultport.add(0);
        }
    }

    public static int size() {
        return options.size();
    }

    public static List<String> getOptions() {
        return options;
    }

    public static List<String> getDescriptions() {
        return descriptions;
    }

    /**
     * A pos past the end yields 0, the same port that echo uses.
     */
    public static int getDefaultPort(int pos) {
        if (pos >= defaultport.size())
            return 0;
        return defaultport.get(pos);
    }

}
