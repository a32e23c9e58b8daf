/*
 * Checked exception whose book key joins system type and id, e.g. 3 and "ab" give "3__ab".
 */
package com.api.exception;

/**
 * 缓存找不到 本地没有或者 缓存内部数据错误的 均抛出此异常 
 */
public class BookOffLineException extends Exception{

	private String bookId;
	
	public BookOffLineException(int bookSystemType,String bookId) {
		this.bookId = bookSystemType + "__" + bookId;
	}

	public String getBookId() {
		return bookId;
	}
	
}
