/*
 * On execute, marks the view as not drawing itself, whatever its flag was when this was
 * constructed.
 */
package com.lanviza.capture;

import android.view.View;

public class UndoWillNotDrawCommand implements UndoCommand {
    private View view;

    public UndoWillNotDrawCommand(View view) {
        this.view = view;
    }

    @Override
    public void execute() {
        view.setWillNotDraw(true);
    }
}
