package kd.bos.eye.api.xcache;

import kd.bos.eye.api.redis.RedisRequest;

/**
 * The body of /eye/xcache: the node to query, a key to read, and the big-key analysis limits, as
 * for /eye/redis.
 */
public class XCacheRequest extends RedisRequest {
}
