/*
 * Posted by LoadBookRunnable when the chapter download reports the book offline. Unless the
 * activity is finishing, it hides loading and opens the offline tip dialog with the exception's
 * book id and the book's name.
 */
package com.milevia.ui;

import com.api.bb.BaseBook;
import com.api.exception.BookOffLineException;

class LoadBookOffLineRunnable implements Runnable {
    final LoadBookRunnable loader;
    final BookOffLineException e;
    final BaseBook book;

    LoadBookOffLineRunnable(LoadBookRunnable loader, BookOffLineException e, BaseBook book) {
        this.loader = loader;
        this.e = e;
        this.book = book;
    }

    @Override
    public void run() {
        if (!loader.activity.isFinishing()) {
            loader.activity.dismissLoading();
            String bookId = e.getBookId();
            String bookName = book.getName();
            loader.activity.showBookOffLineTipDialog(bookId, bookName);
        }
    }
}
