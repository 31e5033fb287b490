package com.drarenor.processor.enums;

/**
 * <code> What queryRegister asks for: all registered APs, or only those online </code>
 */
public enum QueryRegisterEnum {
	/**
	 * The deprecated saas.QueryRegisterEnum repeats these constants in the same order.
	 */
	QUERY_REGISTER, QUERY_ONLINE_REGISTER
}
