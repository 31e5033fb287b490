package com.drarenor.queue.saas;

/**
 * <code> What queryRegister asks for </code>
 *
 * @deprecated use {@link com.drarenor.processor.enums.QueryRegisterEnum}
 */
@Deprecated
public enum QueryRegisterEnum {
	/**
	 * Keep these in step with processor.enums.QueryRegisterEnum; queryRegister accepts either
	 * type.
	 */
	QUERY_REGISTER, QUERY_ONLINE_REGISTER
}
