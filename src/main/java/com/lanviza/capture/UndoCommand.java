package com.lanviza.capture;

/**
 * Interface for implementing hiding of views and restoring them to original state
 */
public interface UndoCommand {
    /**
     * Puts a view back the way it was. Each implementation records what it needs when it is
     * constructed or executed.
     */
    void execute();
}
