/*
 * Checked exception that keeps the given title as its message and in a private field.
 */
package com.api.exception;

public class ChapterContentSyncException extends Exception{

	private String title;
	
	
	public ChapterContentSyncException(String title){
		super(title);
		this.title = title;
	}
}
