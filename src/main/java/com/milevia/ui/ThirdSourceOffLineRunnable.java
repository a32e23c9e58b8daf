/*
 * Posted by LoadBookFromThirdSourceRunnable when the source reports the book offline. Unless the
 * activity is finishing, it hides loading and opens the offline tip dialog using the exception's
 * book id and the name of the book built from the read info.
 */
package com.milevia.ui;

import com.api.bb.BaseBook;
import com.api.exception.BookOffLineException;

class ThirdSourceOffLineRunnable implements Runnable {
    final LoadBookFromThirdSourceRunnable loader;
    final BookOffLineException e;
    final BaseBook book;

    ThirdSourceOffLineRunnable(LoadBookFromThirdSourceRunnable loader, BookOffLineException e, BaseBook book) {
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
