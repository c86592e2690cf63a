/*
 * Declares shared constants: three brace-wrapped user labels for viewing and one fixed UUID.
 */
package com.pelmedex.helptickets;

import java.util.UUID;

/**
 * Shared constants
 */
public interface WebConstants {

	/// "User" for viewing
	public static final String USER_CONSOLE = "{CONSOLE}";
	public static final String USER_NOBODY = "{NOBODY}";
	public static final String USER_UNKNOWN = "{UNKNOWN}";
	public static final UUID UNASSIGNED_UUID = UUID.fromString("00000000-0000-0000-0000-000000000000");
}
