package net.quamefen.util.config;

/**
 * Thrown when a configuration item is missing or holds the wrong kind of value.
 */
public class ConfigurationException extends RuntimeException {
	/**
	 * Extends RuntimeException, so callers need not declare or catch it.
	 */
	private static final long serialVersionUID = 1L;

	/** Constructs an exception with the given message. */
	public ConfigurationException(String message) {
		super(message);
	}
}
