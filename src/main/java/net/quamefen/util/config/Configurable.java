package net.quamefen.util.config;

/**
 * This interface should be implemented by any object that wishes to be 
 * configured by a {@link Configuration}. Objects implementing this interface 
 * will be configured with a call to the {@link #configure} method.<br>
 * The {@link #configure} method may either succeed or fail by throwing an
 * exception.
 */
public interface Configurable {

	/** 
	 * Configures this object with the given configuration.
	 * @param conf the configuration
	 * @throws Exception if an exception occurred during the configuration
	 */
	void configure(Configuration conf) throws Exception;
}
