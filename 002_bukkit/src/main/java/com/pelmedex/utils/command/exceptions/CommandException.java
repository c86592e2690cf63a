package com.pelmedex.utils.command.exceptions;

/**
 * Thrown by a command's exec; BaseCommand sends the message to the sender in red.
 */
public class CommandException extends Exception {
    private static final long serialVersionUID = 1L;

    public CommandException(String message) {
        super(message);
    }
}
