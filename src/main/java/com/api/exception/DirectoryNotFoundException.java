/*
 * Checked exception whose message is the book id prefixed with "bookId:".
 */
package com.api.exception;

/**
 * 章节列表获取失败的时候[缓存为空或者下载为空]  抛出此异常
 */
public class DirectoryNotFoundException extends Exception {

	public DirectoryNotFoundException(String bookId){
		super("bookId:"+bookId);
	}
	
}
