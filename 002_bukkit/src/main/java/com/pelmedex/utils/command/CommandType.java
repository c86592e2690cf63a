package com.pelmedex.utils.command;

/**
 * Who may run a command: BaseCommand.execute refuses every other sender.
 */
public enum CommandType {
    CONSOLE, PLAYER, BLOCK, ANY, LOCATABLE
}
