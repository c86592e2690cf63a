package com.pelmedex.utils.command.exceptions;

/**
 * The sender lacks the permission; the message is BaseCommand's default refusal.
 */
public class NoPermissionException extends CommandException {
    private static final long serialVersionUID = 1L;

    /**
     * @param permission The node the sender lacks
     */
    public NoPermissionException(String permission) {
        super("I'm sorry, but you do not have permission to perform this command. " +
                "Please contact the server administrators if you believe that this is in error.");
    }
}
