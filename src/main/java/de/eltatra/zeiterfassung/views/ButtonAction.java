/*
 * Pairs an on-screen Android button with the mask button definition and the mask it was built
 * from, so a click handler can look up the action and its mask. getAction reads the action from
 * the mask button on each call.
 */
package de.eltatra.zeiterfassung.views;

import android.widget.Button;

import de.eltatra.zeiterfassung.apiv2.Mask;

class ButtonAction {
    private final Button button;
    private final de.eltatra.zeiterfassung.apiv2.Button maskButton;
    private final Mask mask;

    public ButtonAction(Button button, de.eltatra.zeiterfassung.apiv2.Button maskButton, Mask mask) {
        this.button = button;
        this.maskButton = maskButton;
        this.mask = mask;
    }

    public Mask getMask() {
        return mask;
    }

    public int getAction() {
        return maskButton.getAction();
    }

    public Button getButton() {
        return button;
    }
}
