package br.com.prinera.parses;

public class Parser {

    /**
     * Returns null for absent text or text that is not a whole number, so that callers can fall
     * back to their own defaults.
     */
    public static Integer stringToInteger(String text) {
        try {
            return Integer.valueOf(text);
        } catch (NumberFormatException nfe) {
            // Integer.valueOf also throws NumberFormatException for null.
            return null;
        }
    }

}
