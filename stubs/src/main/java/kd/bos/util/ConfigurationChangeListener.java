package kd.bos.util;

/**
 * Stand-in for the host's kd.bos.util.ConfigurationChangeListener: told when a setting changes.
 */
public interface ConfigurationChangeListener {

    void onChange(Object key, Object newValue);
}
