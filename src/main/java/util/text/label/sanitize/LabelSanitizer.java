/*
 * One regex pass turns runs of separators or control characters into single spaces, so " Garage",
 * a line break and " Door " end as "Garage Door".
 */
package util.text.label.sanitize;

public class LabelSanitizer {

    /**
     * Makes a launcher-shortcut label of a switch name: null gives "", control characters and line
     * breaks become spaces, runs of white space become one space and the ends are trimmed.
     */
    public static String sanitize(String label) {
        if (label == null) {
            return "";
        }
        return label.replaceAll("[\\p{Cc}\\p{Z}\\s]+", " ").trim();
    }
}
