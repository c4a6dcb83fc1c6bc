/*
 * Looks up user-interface strings in per-locale resource bundles and expands small markup inside
 * them before returning the text. Instances are cached per language name by getInstance, and a
 * static current instance, set to en_US when the class loads, serves the static get shortcuts. A
 * lookup fetches the raw entry and resolves {Desktop|...|...} and {Android|...|...} conditions
 * against the running platform. It then optionally formats the entry with MessageFormat arguments
 * and replaces [key] references with their own translations. The class also lists the languages
 * that have their own bundles and picks a font able to render each language's text.
 */
package de.priritor.emsc.lang;

import de.priritor.Misc;
import de.priritor.utils.OsArchHelper;

import java.awt.ComponentOrientation;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * OOP internationalisation wrapper
 *
 */
public class Xlate {
    private static final String RN_STRINGS = "de.priritor.emsc.lang.Strings";
    private static Xlate current;

    /**
     * Fields declared in an interface are implicitly static and final, so this is one map shared
     * by all callers, created when the interface is first used.
     */
    private interface XlatorsHolder {
        Map<String, Xlate> xlators = new HashMap<>();
    }

    /**
     * Each distinct language string gets its own instance; "en_US" and "en" are separate cache
     * entries even if they load the same bundle.
     */
    public static Xlate getInstance(String language) {
        Xlate xl = XlatorsHolder.xlators.get(language);
        if (xl == null) {
            xl = new Xlate();
            xl.init(language);
            XlatorsHolder.xlators.put(language, xl);
        }
        return xl;
    }

    public static void setCurrent(Xlate curr) {
        current = curr;
    }

    public static Xlate getCurrent() {
        return current;
    }

    /**
     * Delegates to whatever instance setCurrent last installed.
     */
    public static String get(String key) {
        return getCurrent().getValue(key);
    }

    public static String get(String key, Object... args) {
        return getCurrent().getValue(key, args);
    }

    /**
     * Matches the first brace block whose content starts with a non-digit, so MessageFormat
     * placeholders such as {0} are never taken for conditions.
     */
    private static final Pattern p_cond_1 = Pattern.compile("(.*?)\\{(\\D[^\\}]*?)\\}(.*)", Pattern.DOTALL);
    private static final Pattern p_cond_2 = Pattern.compile("(.*?)\\|(.*)", Pattern.DOTALL);
    /**
     * The greedy prefix makes this match the rightmost [tag], so references are expanded from the
     * end of the string backwards.
     */
    private static final Pattern p_recur_1 = Pattern.compile("(.*)\\[([^\\]]+)\\](.*)", Pattern.DOTALL);

    String language;
    /**
     * Holds the most recently initialized instance, updated by init.
     */
    public static volatile Xlate last;
    volatile Locale locale;
    ResourceBundle RB_strings;

    /**
     * Shared by all instances so a given diagnostic is printed once per process.
     */
    static Set<String> seen_notes;

    /**
     * Cached result of languages(), shared by all instances.
     */
    static String[] available_languages;
    /**
     * Created lazily by the argument-taking getValue and reused under its lock.
     */
    MessageFormat mf;

    String font;

    static {
        // Runs after the static patterns above are initialized, so the default instance can
        // already expand entries.
        setCurrent(getInstance("en_US"));
    }

    /** Xlate new instances must be obtained with getInstance() static method */
    private Xlate() {
    }

    /** PRIVATE - instances are initialized through getInstance */
    private void init(String language) {
        updateLanguage(language);
        last = this;
    }

    public Locale getLocale() {
        return locale;
    }

    public ResourceBundle getResourceBundle() { return RB_strings; }

    public MessageFormat getMessageFormat() {
        return mf;
    }

    /**
     * Gives the bare language code, e.g. "en" for "en_US", falling back to the raw name only
     * before a locale exists.
     */
    public String getLanguage() {
        if (locale != null) {
            return locale.getLanguage();
        }
        return language;
    }

    /** return if available something like "English" for the current language */
    public String getLanguageName() {
        assert locale != null;
        return locale.getDisplayLanguage();
    }

    private void updateLanguage(String language) {
        if (language != null) {
            // Reloading is skipped when the name is unchanged, so repeated calls with the same
            // language keep the current bundle.
            if ((this.language == null) || (!language.equals(this.language))) {
                this.language = language;

                // Pads the split parts to three, e.g. "pt_BR" becomes language "pt", country "BR",
                // variant "".
                String[] l = Misc.StringSplit(language, '_');
                String[] ll = new String[3];
                for (int i = 0; i < 3; i++) {
                    if ((l != null) && (l.length > i)) {
                        ll[i] = l[i];
                    }
                    else {
                        ll[i] = "";
                    }
                }
                locale = new Locale(ll[0], ll[1], ll[2]);
                // Cleared first so a failed lookup does not leave the previous language's bundle
                // in place.
                RB_strings = null;
                try {
                    RB_strings = ResourceBundle.getBundle(RN_STRINGS, locale);
                } catch (MissingResourceException e) {
                    e.printStackTrace();
                    note("missing resource", "Strings");
                }

                // special case : locale
                String embedded_locale = getValue("locale");
                if (embedded_locale != null) {
                    l = Misc.StringSplit(embedded_locale, '_');
                    ll = new String[3];
                    for (int i = 0; i < 3; i++) {
                        if ((l != null) && (l.length > i)) {
                            ll[i] = l[i];
                        }
                        else {
                            ll[i] = "";
                        }
                    }
                    Locale loc = new Locale(ll[0], ll[1], ll[2]);
                    if (!loc.equals(locale)) {
                        locale = loc;
                    }
                }

                // Keeps an already created formatter in step with the new locale; otherwise it is
                // created later with the current locale.
                if (mf != null)
                    mf.setLocale(locale);
            }
        }
    }

    /**
     * Returns 1 or 0 for a recognised condition and -1 for anything else, which tells
     * applyConditions to leave the block untouched.
     */
    int conditionIsTrue(String condition) {
        if ("Desktop".equalsIgnoreCase(condition)) {
            if (OsArchHelper.windows || OsArchHelper.linux || OsArchHelper.macosx)
                return 1;
            else
                return 0;
        } else if ("Android".equalsIgnoreCase(condition)) {
            if (OsArchHelper.android)
                return 1;
            else
                return 0;
        }
        return -1;
    }

    /** A translation entry can contain
     * <ul>
     * <li>conditions {condition|iftrue|iffalse}, where condition is Desktop or Android
     * <li>references [key] to other entries, optionally with arguments [key|arg|...]
     * </ul>
     * If no translation exists, the key itself is returned. */
    public String getValue(String key) {
        String xlation = null;
        try {
            xlation = RB_strings.getString(key);
        } catch (MissingResourceException e) {
        }

        // Callers therefore always get displayable text, e.g. a missing key "Quit" comes back as
        // "Quit".
        if (xlation == null)
            /* no translation: return the key itself */
            return key;

        /* conditions */
        xlation = applyConditions(xlation);

        /* Recursion */
        xlation = applyRecursion(xlation);

        return xlation;
    }

    /**
     * Example on a desktop system: "Press {Desktop|Quit|Back} now" becomes "Press Quit now";
     * "{Android|Back}" has no false branch and becomes the empty string.
     */
    String applyConditions(String xlation) {
        /* conditions */
        String done = "";
        // Each pass rewrites xlation and rematches it, so text produced by a resolved branch is
        // scanned again for further conditions.
        for (Matcher m = p_cond_1.matcher(xlation); m.matches(); m = p_cond_1.matcher(xlation)) {
            String prefix = m.group(1);
            String cond = m.group(2);
            String postfix = m.group(3);
            boolean resolved = false;
            m = p_cond_2.matcher(cond);
            if (m.matches()) {
                String condition = m.group(1);
                String remainder = m.group(2);
                String iftrue = remainder;
                String iffalse = "";
                m = p_cond_2.matcher(remainder);
                if (m.matches()) {
                    iftrue = m.group(1);
                    iffalse = m.group(2);
                }
                int validity = conditionIsTrue(condition);
                if (validity > 0) {
                    xlation = prefix + iftrue + postfix;
                    resolved = true;
                } else if (validity == 0) {
                    xlation = prefix + iffalse + postfix;
                    resolved = true;
                }
            }
            // Unresolved blocks, such as an unknown condition or one without '|', are moved
            // verbatim into done so the scan continues after them instead of matching them again.
            if (!resolved) {
                done = done + prefix + "{" + cond + "}";
                xlation = postfix;
            }
        }
        return done + xlation;
    }

    /**
     * Example with no arguments: "[Count|3|x]" calls getValue("Count", 3, "x"), while a plain
     * "[Title]" calls getValue("Title"); the brackets are dropped in both cases.
     */
    String applyRecursion(String xlation, Object... arguments) {
        while (true) {
            Matcher m = p_recur_1.matcher(xlation);
            if (m.matches()) {
                String prefix = m.group(1);
                String tag = m.group(2);
                String postfix = m.group(3);
                if (tag.length() > 0) {
                    char c = tag.charAt(0);
                    // Only '[' can occur here, since the pattern excludes ']' from the tag.
                    if ((c == '[') || (c == ']')) {
                        /* tag starting with a bracket is kept as is */
                    } else {
                        String[] tagParts = Misc.StringSplit(tag, '|');
                        // When the caller supplied arguments, even a plain tag goes through the
                        // argument path so those arguments reach the referenced entry.
                        if ((tagParts.length == 1) && (arguments.length == 0)) {
                            tag = getValue(tag);
                        } else {
                            tag = tagParts[0];
                            // The caller's arguments come first, then the tag's own parts, so the
                            // tag's values fill the following placeholder numbers.
                            Object[] args = new Object[tagParts.length - 1 + arguments.length];
                            int j = 0;
                            for (Object argument : arguments) {
                                args[j++] = argument;
                            }
                            for (int i = 1; i < tagParts.length; i++) {
                                String x = tagParts[i];

                                // The round-trip checks keep strings such as "007" or "1e3" as
                                // text, while "3" becomes an Integer and "1.5" a Double.
                                if (isParseableAsAnInt(x))
                                    args[j] = Integer.parseInt(x);
                                else if (isParseableAsADouble(x))
                                    args[j] = Double.parseDouble(x);
                                else
                                    args[j] = x;
                                j++;
                            }
                            tag = getValue(tag, args);
                        }
                    }
                }
                // The loop then rematches the whole string, so references returned by the nested
                // lookup are expanded too.
                xlation = prefix + tag + postfix;
            } else {
                break;
            }
        }
        return xlation;
    }

    /** true if x parses as an int whose string form is exactly x */
    boolean isParseableAsAnInt(String x) {
        try {
            int i = Integer.parseInt(x);
            String test = "" + i;
            // Rejects inputs like "+5" or "05" that parse but would print differently.
            if (!x.equals(test)) {
                return false;
            }
            return true;
        } catch (NumberFormatException e) {
        }
        return false;
    }

    /** true if x parses as a double whose string form is exactly x */
    boolean isParseableAsADouble(String x) {
        try {
            double d = Double.parseDouble(x);
            String test = "" + d;
            // Only canonical Java double text passes, e.g. "2.50" fails because it prints as
            // "2.5".
            if (!x.equals(test)) {
                return false;
            }
            return true;
        } catch (NumberFormatException e) {
        }
        return false;
    }

    /**
     * Synchronized because the single MessageFormat is reconfigured and used on every call.
     */
    public synchronized String getValue(String key, Object... arguments) {
        if (mf == null) {
            /* a single shared MessageFormat, guarded by this method's lock */
            mf = new MessageFormat("");
            mf.setLocale(locale);
        }
        String xlation = null;
        try {
            xlation = RB_strings.getString(key);
        } catch (MissingResourceException e) {
        }
        if (xlation == null)
            /* no translation: return the key itself */
            return key;


        /* conditions */
        xlation = applyConditions(xlation);
        // Formatting comes before reference expansion, so placeholders are filled from this call's
        // arguments before nested entries are inserted.
        xlation = formatWithArguments(key, xlation, arguments);

        /* Recursion */
        xlation = applyRecursion(xlation, arguments);

        return xlation;
    }

    /** Sets the pattern and formats it with the arguments, keeping ' characters literal.
     */
    String formatWithArguments(String key, String xlation, Object[] arguments) {
        boolean replace_single_quotes = false;
        if (xlation.indexOf('\'') >= 0) {
            replace_single_quotes = true;
        }

        /* MessageFormat treats single quotes as quoting, so shield them
         * while formatting.
         */
        if (replace_single_quotes) {
            // Apostrophes become the \001 control character so text like "don't" is not read as
            // MessageFormat quoting.
            xlation = xlation.replace('\'', '\001');
        }

        try {
            mf.applyPattern(xlation);
        } catch (IllegalArgumentException e) {
            // A malformed pattern yields a readable message naming the key instead of an
            // exception.
            return "Bad message pattern in translation, please report: " + key + " " + e.getMessage();
        }
        xlation = mf.format(arguments);
        /* restore single quotes */
        if (replace_single_quotes) {
            // Restores the apostrophes from the \001 placeholders.
            xlation = xlation.replace('\001', '\'');
        }
        return xlation;
    }

    public ComponentOrientation getComponentOrientation() {
        // Lets Swing lay out right-to-left for locales that need it.
        return ComponentOrientation.getOrientation(getLocale());
    }

    private void note(String nature, String key) {
        StringBuilder n = new StringBuilder();
        n.append(nature);
        if (locale != null) {
            n.append(':');
            n.append(locale.toString());
        }
        n.append(':');
        n.append(key);
        // The set is created on first use.
        if (seen_notes == null) {
            seen_notes = new HashSet<>();
        }
        String note = n.toString();
        // Each combination of nature, locale and key is printed at most once.
        if (seen_notes.contains(note))
            return;
        seen_notes.add(note);
        System.out.println(note);
    }

    /**
     * identify the languages which we have translation files from the available locales
     */
    public String[] languages() {
        // Computed once per process and shared by every instance.
        if (available_languages != null)
            return available_languages;

        Set<Locale> locales = new HashSet<>();

        Locale[] ls;
        ls = Locale.getAvailableLocales();

        for (Locale ll : ls) {
            ResourceBundle rb = null;
            try {
                rb = ResourceBundle.getBundle(RN_STRINGS, ll);
            } catch (Exception e) {
            }
            if (rb != null) {
                Locale l = rb.getLocale();
                // ResourceBundle falls back to a parent bundle for locales without their own file,
                // and that bundle reports its own locale, so only locales with a matching file are
                // kept.
                if (l.equals(ll)) {
                    locales.add(ll);
                }
            }
        }

        /* special cases : Burmese, Russian */
        locales.add(new Locale("my"));
        // These two locales are added whether or not the probe above found them.
        locales.add(new Locale("ru"));

        Iterator<Locale> it = locales.iterator();
        ArrayList<Locale> al_localeinfo = new ArrayList<>();
        ArrayList<String> al_display = new ArrayList<>();
        while (it.hasNext()) {
            Locale l = it.next();
            // Skips the root locale, whose string form is empty.
            if ((l == null) || ("".equals(l.toString())))
                continue;
            al_localeinfo.add(l);
            // Each language is shown in its own language, e.g. French as "français".
            al_display.add(l.getDisplayName(l));
        }
        Locale[] localeinfo = al_localeinfo.toArray(new Locale[0]);
        String[] display = al_display.toArray(new String[0]);

        int n = localeinfo.length;
            /* sort by language name - probably inefficient */
        for (int i = 0; i < n - 1; i++) {
            for (int j = i; j < n; j++) {
                int c = display[i].compareToIgnoreCase(display[j]);
                if (c > 0) {
                    String x = display[i];
                    display[i] = display[j];
                    display[j] = x;
                    Locale l = localeinfo[i];
                    localeinfo[i] = localeinfo[j];
                    localeinfo[j] = l;
                }
            }
        }

        /* reformat info into strings */
        String[] l = new String[n];
        int j = 0;
        for (int i = 0; i < n; i++) {
            ResourceBundle rb = null;
            try {
                rb = ResourceBundle.getBundle(RN_STRINGS, localeinfo[i]);
            } catch (Exception e) {
            }
            if (rb != null) {
                String languagename = display[i];
                String ldata = getNameAndFont(rb, languagename, true);
                if (ldata != null) {
                    // Entries look like "fr:Français:" when the default font suffices, or
                    // "locale:Name:FontName" otherwise.
                    l[j++] = localeinfo[i].toString() + ":" + ldata;
                }
            }
        }
        // Trims the array when some bundles failed to load.
        if (j != n) {
            String[] lll = new String[j];
            System.arraycopy(l, 0, lll, 0, j);
            l = lll;
        }
        return l;
    }

    /** used by languages() method, and getFontName() method */
    String getNameAndFont(ResourceBundle rb, String languagename, boolean onlyname) {
        String font_name = null;
        String teststring = null;

        try {
            font_name = rb.getString("font");
        } catch (MissingResourceException e) {
        }


        String lname = null;
        try {
            lname = rb.getString("language");
        } catch (MissingResourceException e) {
        }

        // A "language" entry in the bundle overrides the JDK display name.
        if (lname != null)
            languagename = lname;

        if (!"".equals(languagename)) {
            char c = languagename.charAt(0);
            if (Character.isLowerCase(c))
                languagename = "" + (Character.toUpperCase(c)) + languagename.substring(1);
        } else {
            System.out.println("resource bundle " + rb.getLocale().toString() + " does not have language tag");
        }

        if (onlyname) {
            teststring = languagename;
        } else {
            StringBuilder sb = new StringBuilder(languagename);
            // These entries are added so the chosen font can also render common UI texts, not just
            // the language name.
            String[] keys = {"YourFreedom", "Configure",
                    "StartConnection", "General",
                    "unlimited", "LangEffectiveAfterRestart"
            };
            for (String key : keys) {
                try {
                    String x = rb.getString(key);
                    sb.append(x);
                } catch (MissingResourceException e) {
                }
            }
            teststring = sb.toString();
        }
        /* see if the default font can display the language name */
        Font default_font = new Font("Dialog", Font.PLAIN, 12);
        // canDisplayUpTo returns -1 when every character can be drawn; in that case the font part
        // is left empty.
        int p = default_font.canDisplayUpTo(teststring);
        if (p == -1) {
            return languagename + ":";
        }

        /* see if a font specified by the language bundle can display
         * the language name.
         * The "font" field can contain a  comma-separated list.
         */
        boolean working = false;
        if (font_name != null) {
            // The "font" entry may list several names, tried in order until one can draw the whole
            // test string.
            String[] names = Misc.StringSplit(font_name, ", *");
            for (int fni = 0; fni < names.length; fni++) {
                font_name = names[fni];
                Font f = new Font(font_name, Font.PLAIN, 12);
                p = f.canDisplayUpTo(teststring);
                if (p == -1) {
                    working = true;
                    break;
                }
            }
        }

        if (!working) {
            /* .. none did, so search, perhaps inefficient */
            Font[] allfonts = GraphicsEnvironment.getLocalGraphicsEnvironment().getAllFonts();
            // The first installed font that can draw the test string is used.
            for (Font allfont : allfonts) {
                if (allfont.canDisplayUpTo(teststring) == -1) {
                    font_name = allfont.getFontName();
                    working = true;
                    break;
                }
            }
        }

        if (!working)
            font_name = "none";
        /* return the name of a font which can display the text,
         * or "none" if nothing can be found.
         */
        return languagename + ":" + font_name;
    }

    /** Return a font suitable for the current language in use. */
    public String getFontName() {
        // Uses the longer test string, so the font must also cover the listed UI entries.
        String ldata = getNameAndFont(RB_strings, getLanguageName(), false);
        if (ldata != null) {
            String[] nameParts = Misc.StringSplit(ldata, ':');
            // Returns the font part only when it is non-empty; otherwise the method returns null.
            if (nameParts[1].length() > 0)
                return nameParts[1];
        }
        return null;
    }

}
