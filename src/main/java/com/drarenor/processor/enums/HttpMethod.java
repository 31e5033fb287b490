package com.drarenor.processor.enums;

/**
 * <code> HTTP methods of the requests to the processor and the MQ management API </code>
 */
public enum HttpMethod {
	/**
	 * HttpUtil sends every value other than POST as a GET.
	 */
	GET, POST
}
