/*
 * Callback type whose single exe() method runs one action and returns nothing.
 */
package com.dalvevan.beluga.view.quitdialog.action;

public interface IBindOperateAction {
	public void exe();
}
