package com.taobao.mobile.taoaddictive.entity;

/**
 * When some value obtained from network are not expected in normal situation,
 * use this class as identification for correctness checking.
 */
public class ValueStatus {
	
	/**
	 * The value has not been assigned yet.
	 */
	public static final String STATUS_UNASSIGNED = "unassigned";
	
	/**
	 * The value is as expected.
	 */
	public static final String STATUS_CORRECT = "correct";

    /**
     * The value is not as expected.
     */
    public static final String STATUS_INCORRECT = "incorrect";
}
