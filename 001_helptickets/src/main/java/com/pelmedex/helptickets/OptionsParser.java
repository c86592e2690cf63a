package com.pelmedex.helptickets;

import java.util.Properties;

/**
 * Reads options such as "-creator:Player1 -priority:high" into creator=Player1 and
 * priority=high. A word without the prefix continues the value before it, so a phrase may hold
 * spaces.
 */
public class OptionsParser {

	private final String prefix;
	private final Properties parsed_options = new Properties();

	public OptionsParser(String prefix) {
		this.prefix = prefix;
	}

	public void parseOptions(String options) {
		String key = null;
		for (String word : options.trim().split("\\s+")) {
			if (word.startsWith(prefix)) {
				int colon = word.indexOf(':');
				key = colon == -1 ? word.substring(prefix.length()) : word.substring(prefix.length(), colon);
				parsed_options.setProperty(key, colon == -1 ? "" : word.substring(colon + 1));
			} else if (key != null) {
				parsed_options.setProperty(key, parsed_options.getProperty(key) + " " + word);
			}
		}
	}

	public Properties getParsedOptions() {
		return parsed_options;
	}
}
