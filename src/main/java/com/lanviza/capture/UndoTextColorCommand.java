/*
 * Captures a TextView's whole ColorStateList, the colors for every state, at construction and
 * reapplies it on execute; create it before changing the text colors.
 */
package com.lanviza.capture;

import android.content.res.ColorStateList;
import android.widget.TextView;

/**
 * Restores the text view's original colors
 */
public class UndoTextColorCommand implements UndoCommand {

    private ColorStateList oldColors;
    private TextView textView;

    public UndoTextColorCommand(TextView textView) {
        this.textView = textView;
        oldColors = textView.getTextColors();
    }

    @Override
    public void execute() {
        textView.setTextColor(oldColors);
    }
}
