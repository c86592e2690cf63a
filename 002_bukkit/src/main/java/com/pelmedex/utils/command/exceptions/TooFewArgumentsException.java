/*
 * A command failure with a fixed message, for a command given fewer arguments than it needs.
 */
package com.pelmedex.utils.command.exceptions;

public class TooFewArgumentsException extends CommandException {
    private static final long serialVersionUID = 1L;

    public TooFewArgumentsException() {
        super("Too few arguments");
    }
}
