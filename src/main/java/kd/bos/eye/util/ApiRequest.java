package kd.bos.eye.util;

/**
 * Base of the JSON bodies that ExchangeVueUtils.parsePostJson reads.
 */
public class ApiRequest {
}
