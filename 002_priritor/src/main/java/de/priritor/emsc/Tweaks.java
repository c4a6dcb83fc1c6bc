/*
 * Reads named tweak files from the tweaks asset folder into per-instance settings, and also builds
 * one shared, sorted list of the tweak names that can be selected, with their labels. get builds
 * an instance by reading its file line by line. Known keywords fill the skip lists, the protocol
 * sets, the disable words, the flags and the openvpn excludes. Any other two-part line goes into a
 * key/value map that the getOther methods read. The query methods lower-case their argument before
 * looking it up. loadTweaks fills the static options and descriptions lists once, while holding
 * locks on both, and reads only the label and hide keywords from every file.
 */
package de.priritor.emsc;

import de.priritor.Barfers;
import de.priritor.Log;
import de.priritor.Misc;
import de.priritor.emsc.lang.Xlate;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;



public class Tweaks
    {
    /**
     * Asset folder; a tweak named n is read from tweaks/n.
     */
    static final String assetsPath = "tweaks";

    /**
     * The two static lists stay index-aligned: options holds file names and descriptions the
     * matching labels, and _loadTweaks fills both.
     */
    static final List<String> options = new ArrayList<String>();
    static final List<String> descriptions = new ArrayList<String>();
    /**
     * Volatile so that the unlocked check in loadTweaks sees a load that another thread has
     * finished.
     */
    static volatile  boolean loaded;

    String name;

    /**
     * Set when a name was given but no asset with that name could be opened.
     */
    boolean nonexistant;
    ArrayList<String> skip;
    ArrayList<Pattern> skip_regex;
    /**
     * A protocol is in at most one of these two sets; whichever keyword comes later in the file
     * wins.
     */
    HashSet<String> protocol_enabled;
    HashSet<String> protocol_disabled;
    /**
     * Guarded by synchronizing on the set itself; the other collections are written only during
     * construction.
     */
    final HashSet<String> disable = new HashSet<String>();
    boolean enable_u2;
    boolean use_cgi_for_http;
    boolean use_post_for_http;
    /**
     * Holds lines whose keyword is not recognized and that split into exactly two parts; a
     * repeated key keeps its last value.
     */
    HashMap<String, String> other;

    ArrayList<String> openvpnExcludes;

    /**
     * Never throws. An IOException while reading is logged, and an empty instance with a null name
     * is returned instead; that fallback constructor returns before any I/O.
     */
    public static Tweaks get(String name)
        {
        try
            {
            Tweaks t = new Tweaks(name);
            return t;
            }
        catch (IOException e)
            {
            Barfers.barf("Tweaks.get", e);
            try { return new Tweaks(null); }
            catch (Exception e1) { return null; }
            }
        }

    private Tweaks(String name) throws IOException
        {
        this.name = name;
        // With a null name every collection, including other, stays null; getOther then returns
        // null.
        if (name == null) return;
        other = new HashMap<String, String>();

        // A null reader means the asset could not be opened, and the instance then keeps only its
        // defaults.
        BufferedReader br = getBufferedReader();
        if (br == null)
            {
            nonexistant = true;
            return;
            }
        String line;

        while ((line = br.readLine()) != null)
            {
            // Blank lines, comment lines and lines that start with whitespace are ignored, so an
            // indented line never takes effect.
            if (line.length() == 0 || line.charAt(0) == '#') continue;
            if (Character.isWhitespace(line.charAt(0))) continue;
            // a[0] is the keyword and is matched case-sensitively; a[1], when present, is the rest
            // of the line. A keyword that needs a value is ignored when it has none.
            String [] a = Misc.StringSplitWhitespace(line, 2);

            if ("skip".equals(a[0]))
                {
                if (a.length >= 2)
                    {
                    if (skip == null) skip = new ArrayList<String>();
                    // Stored lower-cased so that it compares equal to the lower-cased argument of
                    // skipThis.
                    skip.add(a[1].toLowerCase());
                    }
                }

            else if ("skip_regex".equals(a[0]))
                {
                if (a.length >= 2)
                    {
                    if (skip_regex == null) skip_regex = new ArrayList<Pattern>();
                    // The pattern text is kept as written, without lower-casing.
                    Pattern p = Pattern.compile(a[1]);
                    if (p != null) skip_regex.add(p);
                    }
                }

            else if ("protocol_disabled".equals(a[0]))
                {
                if (a.length >= 2)
                    {
                    String p = a[1].toLowerCase();
                    if (protocol_disabled == null) protocol_disabled = new HashSet<String>();
                    protocol_disabled.add(p);
                    // Example: protocol_enabled FTP followed by protocol_disabled ftp leaves ftp
                    // only in protocol_disabled.
                    if (protocol_enabled != null) protocol_enabled.remove(p);
                    }
                }

            else if ("protocol_enabled".equals(a[0]))
                {
                if (a.length >= 2)
                    {
                    String p = a[1].toLowerCase();
                    if (protocol_enabled == null) protocol_enabled = new HashSet<String>();
                    protocol_enabled.add(p);
                    if (protocol_disabled != null) protocol_disabled.remove(p);
                    }
                }

            else if ("disable".equals(a[0]))
                {
                if (a.length >= 2)
                    {
                    String w = a[1].toLowerCase();
                    synchronized (disable)
                        {
                        disable.add(w);
                        }
                    }
                }

            else if ("enable_u2".equals(a[0])) enable_u2 = true;
            else if ("use_cgi_for_http".equals(a[0])) use_cgi_for_http = true;
            else if ("use_post_for_http".equals(a[0])) use_post_for_http = true;

            else if ("openvpn_exclude".equals(a[0]))
                {
                if (a.length >= 2)
                    {
                    if (openvpnExcludes == null) openvpnExcludes = new ArrayList<String>();
                    // Excludes keep their file order and their case, unlike skip entries.
                    openvpnExcludes.add(a[1]);
                    }
                }

            else if (a.length == 2) other.put(a[0], a[1]);
            }
        br.close();
        }

    public BufferedReader getBufferedReader()
        {
        return getBufferedReader(name);

        }

    /**
     * Returns null instead of throwing when the asset is missing or cannot be opened. This reader
     * uses the platform default charset, while _loadTweaks decodes as UTF-8.
     */
    public static BufferedReader getBufferedReader(String name)
        {
        try
            {
            InputStream is = EMS.getInstance().readAsset(Tweaks.class, assetsPath + "/" + name);
            if (is == null) return null;
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            return br;
            }
        catch (IOException e)
            {
            Barfers.barf("Tweaks " + name, e);
            return null;
            }
        }

    /**
     * Returns true for a null argument, or when the lower-cased argument equals a skip entry or
     * fully matches a skip regex (matches, not find). Example: the line skip Foo rejects both FOO
     * and foo.
     */
    public boolean skipThis(String what)
        {
        if (what == null) return true;
        // Lower-cased before matching, so skip regexes only match if they are written in lower
        // case.
        what = what.toLowerCase();

        if (skip != null)
            {
            int l = skip.size();
            for (int i = 0; i < l; i++)
                {
                String vv = skip.get(i);
                if (what.equals(vv)) return true;
                }
            }

        if (skip_regex != null)
            {
            int l = skip_regex.size();
            for (int i = 0; i < l; i++)
                {
                Matcher m = skip_regex.get(i).matcher(what);
                if (m.matches()) return true;
                }
            }

        return false;
        }

    /**
     * A null argument counts as disabled; otherwise the lower-cased word is looked up while
     * holding the set's lock.
     */
    public boolean isDisabled(String what)
        {
        if (what == null) return true;
        what = what.toLowerCase();
        if (disable == null) return false;
        boolean dis = false;
        synchronized(disable)
            {
            dis = disable.contains(what);
            }
        return dis;
        }


    /**
     * A null argument or an absent set means not disabled. protocolEnabled follows the same
     * pattern, so a protocol listed in neither set is reported as neither enabled nor disabled.
     */
    public boolean protocolDisabled(String protocol)
        {
        if (protocol == null) return false;
        protocol = protocol.toLowerCase();
        if (protocol_disabled == null) return false;
        if (protocol_disabled.contains(protocol)) return true;
        return false;
        }

    public boolean protocolEnabled(String protocol)
        {
        if (protocol == null) return false;
        protocol = protocol.toLowerCase();
        if (protocol_enabled == null) return false;
        if (protocol_enabled.contains(protocol)) return true;
        return false;
        }

    public boolean enableU2() { return enable_u2; }
    public boolean useCGIforHTTP() { return use_cgi_for_http; }
    public boolean usePOSTforHTTP() { return use_post_for_http; }

    public ArrayList<String> getOpenvpnExcludes() { return openvpnExcludes; }


    public String getOther(String key)
        {
        if (other == null) return null;
        return other.get(key);
        }

    /**
     * Returns -1 for a missing key, which cannot be told apart from a stored -1; a non-numeric
     * value throws NumberFormatException.
     */
    public int getOtherInt(String key)
        {
        String value = getOther(key);
        if (value == null) return -1;
        return Integer.parseInt(value);
        }

    /**
     * NaN marks a missing key; text that cannot be parsed throws NumberFormatException.
     */
    public float getOtherFloat(String key)
        {
        String value = getOther(key);
        if (value == null) return Float.NaN;
        return Float.parseFloat(value);
        }

    /**
     * Three-way result: 1 for true or yes, 0 for false or no, and -1 for a missing key or anything
     * else. Matching is exact, so TRUE gives -1.
     */
    public int getOtherBoolean(String key)
        {
        String value = getOther(key);
        if (value == null) return -1;
        if ("true".equals(value) || "yes".equals(value)) return 1;
        if ("false".equals(value) || "no".equals(value)) return 0;
        return -1;
        }


    /**
     * Both lists are added to together, so in practice the maximum equals either size.
     */
    public static int getSize()
        {
        return Math.max(options.size(), descriptions.size());
        }

    /**
     * Returns the static lists themselves, not copies.
     */
    public static List<String> getOptions() { return options; }
    public static List<String> getDescriptions() { return descriptions; }




    /**
     * Fast path that checks the volatile flag without locking; _loadTweaks checks again after
     * taking the locks, so two callers that race load only once.
     */
    public static void loadTweaks()
        {
        if (loaded) return;


        _loadTweaks();
        }

    static void _loadTweaks()
        {
        // The locks are taken in this order: options first, then descriptions.
        synchronized (options)
            {
            synchronized (descriptions)
                {
                if (loaded) return;

                options.clear();
                descriptions.clear();


                try
                    {
                    String[] tweakFileNames = EMS.getInstance().getAssetList(Tweaks.class, assetsPath);
                    Log.getLog().debug("number of tweaks: " + tweakFileNames.length);

                    for (String tweakFileName : tweakFileNames)
                        {
                        String res = assetsPath + "/" + tweakFileName;
                        InputStream is = EMS.getInstance().readAsset(Tweaks.class, res);
                        if (is == null)
                            {
                            Log.getLog().error("unable to load assets resource: "+res);
                            continue;
                            }
                        // Decoded as UTF-8. Only the label and hide keywords are read and every
                        // other line is ignored; a later label replaces an earlier one.
                        BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                        String label = null;
                        String line;
                        boolean hide = false;

                        while ((line = br.readLine()) != null)
                            {
                            if (line.length() == 0) continue;
                            if (line.charAt(0) == '#') continue;

                            // A line with leading whitespace splits into an empty first field, so
                            // it matches no keyword.
                            String[] a = line.split("\\s+", 2);
                            if (a.length < 2) continue;

                            if ("label".equals(a[0])) label = a[1];
                            else if ("hide".equals(a[0]))
                                {
                                // Only the exact values true or yes hide a tweak; any other value
                                // leaves hide as it was.
                                if ("true".equals(a[1]) || "yes".equals(a[1])) hide = true;
                                }
                            }

                        br.close();

                        // A file without a label, or one marked hidden, is left out of both lists.
                        if (label != null)
                            {
                            if (!hide)
                                {
                                options.add(tweakFileName);
                                descriptions.add(label);
                                }
                            }
                        }

                    int size = descriptions.size();

                    // sort by description, keeping options in step
                    for (int i = 0; i < size - 1; i++)
                        {
                        for (int j = i + 1; j < size; j++)
                            {
                            // compareTo compares by UTF-16 code unit, so upper-case labels sort
                            // before lower-case ones. Example: descriptions [b, a] with options
                            // [x, y] swap at i=0, j=1 and become [a, b] and [y, x].
                            int x = descriptions.get(i).compareTo(descriptions.get(j));
                            if (x > 0)
                                {
                                String foo = descriptions.get(i);
                                descriptions.set(i, descriptions.get(j));
                                descriptions.set(j, foo);
                                foo = options.get(i);
                                options.set(i, options.get(j));
                                options.set(j, foo);
                                }
                            }
                        }

                    // Inserted after sorting so that the none entry stays at index 0, with the
                    // translated TweaksNone text as its label.
                    options.add(0, "none");
                    descriptions.add(0, Xlate.get("TweaksNone"));
                    }
                catch (IOException e)
                    {
                    // When the asset list cannot be read, the none entry is not added. loaded is
                    // still set below, so no later call tries again.
                    Log.getLog().error("unable to open assets path " + assetsPath);
                    }

                loaded = true;
                }
            }
        }

    }
