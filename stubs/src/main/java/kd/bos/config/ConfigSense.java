package kd.bos.config;

/**
 * Stand-in for the host's kd.bos.config.ConfigSense: kinds of layered configuration.
 */
public enum ConfigSense {
    LimiterScene
}
