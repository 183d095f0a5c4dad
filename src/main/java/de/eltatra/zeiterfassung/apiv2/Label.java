/*
 * Holds the text of one mask row, read from JSON or a parcel.
 */
package de.eltatra.zeiterfassung.apiv2;

public class Label {
    private String label;

    Label(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
