package com.api.exception;

/**
 * 格式目前个无法支持
 */
public class FormatUnsupportedException extends Exception {

}
