/*
 * A command failure with a fixed message, for a command only a player may run.
 */
package com.pelmedex.utils.command.exceptions;

public class PlayerOnlyException extends CommandException {
    private static final long serialVersionUID = 1L;

    public PlayerOnlyException() {
        super("This command is player-only");
    }
}
