package kd.bos.redis.pool;

/**
 * Stand-in for the host's kd.bos.redis.pool.Pool0: a pool of connections to one Redis URL.
 */
public interface Pool0<T> {

    /**
     * A connection of the pool; closing it hands it back.
     */
    T getResource();
}
