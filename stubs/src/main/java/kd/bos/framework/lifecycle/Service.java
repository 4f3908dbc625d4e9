package kd.bos.framework.lifecycle;

/**
 * Stand-in for the host's kd.bos.framework.lifecycle.Service: a service the host starts and stops.
 */
public interface Service {
    String getName();

    boolean isStarted();

    void start();

    void stop();
}
