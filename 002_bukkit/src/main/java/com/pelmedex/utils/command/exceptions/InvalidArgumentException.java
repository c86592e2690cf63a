/*
 * A command failure whose message, given by the thrower, describes a bad argument.
 */
package com.pelmedex.utils.command.exceptions;

public class InvalidArgumentException extends CommandException {
    private static final long serialVersionUID = 1L;

    public InvalidArgumentException(String message) {
        super(message);
    }
}
