/*
 * Checked exception whose message is either given directly or read from an Android string resource
 * id.
 */
package com.api.exception;

import com.milevia.ui.XApp;

/**
 * 页面显示异常 
 */
public class UIException extends Exception{

	public UIException(String detailMessage) {
		super(detailMessage);
	}

	public UIException(int resId){
		super(XApp.getInstance().getResources().getString(resId));
	}
}
