package de.priritor.ems;

/**
 * This class represents Transcom Strings. Transcom Strings represent
 * Strings in the internal Transcom character encoding.
 */
public class TString {
    String string;

    /**
     * The string is stored as given. toString returns that same reference, which may be null.
     */
    public TString(String string) {
        this.string = string;
    }

    @Override
    public String toString() {
        return string;
    }
}
