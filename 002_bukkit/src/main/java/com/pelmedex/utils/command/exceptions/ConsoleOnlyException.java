/*
 * A command failure with a fixed message, for a command only the console may run.
 */
package com.pelmedex.utils.command.exceptions;

public class ConsoleOnlyException extends CommandException {
    private static final long serialVersionUID = 1L;

    public ConsoleOnlyException() {
        super("This command is console-only");
    }
}
