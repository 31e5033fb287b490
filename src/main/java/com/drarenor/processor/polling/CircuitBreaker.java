package com.drarenor.processor.polling;

/**
 * <code> Circuit breaker state of the processor: while OPEN, messages go through the processor's polling </code>
 */
public enum CircuitBreaker {
	CLOSED, OPEN;

	/**
	 * @return the state as the processor sends it
	 */
	public String value() {
		// The wire form is exactly the constant name.
		return name();
	}

	/**
	 * @param value
	 *            the state as the processor sends it
	 * @return the state
	 */
	public static CircuitBreaker fromString(String value) {
		for (CircuitBreaker tCircuitBreaker : values()) {
			// Matching ignores case, so "open" reads as OPEN; null or any other text throws.
			if (tCircuitBreaker.value().equalsIgnoreCase(value)) {
				return tCircuitBreaker;
			}
		}
		throw new IllegalArgumentException("Unknown circuit breaker: " + value);
	}
}
