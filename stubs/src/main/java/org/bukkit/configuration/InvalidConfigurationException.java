// Stand-in for Paper's API.
package org.bukkit.configuration;

public class InvalidConfigurationException extends Exception {
    /**
     * Bukkit also offers empty, message-only and cause-only constructors.
     */
    public InvalidConfigurationException(String message, Throwable cause) { super(message, cause); }
}
