/*
 * Lists the control kinds whose names TBS joins with a control name as "type-name" in click,
 * long-click and selection events.
 */
package com.taobao.statistic;

/**
 * 控件类型, 埋点时作为控件名称的前缀
 */
public enum CT {
	Button, Text, Textarea, List, ListItem, Map, Dialog
}
