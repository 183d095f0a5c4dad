/*
 * Holds one mask button: the text shown on it and the action number it carries.
 */
package de.eltatra.zeiterfassung.apiv2;

public class Button {
    private String label;
    private int action;

    Button(String label, int action) {
        this.label = label;
        this.action = action;
    }

    public String getLabel() {
        return label;
    }

    public int getAction() {
        return action;
    }
}
