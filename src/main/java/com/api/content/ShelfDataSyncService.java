/*
 * Keeps a process-wide shelf of favourite books and a set of paid book ids, with the shelf
 * mirrored in the local database and refreshed from book sources in the background. The single
 * instance is created lazily: the constructor seeds paid ids from the current app user, then load
 * copies the stored shelf into memory and starts a ShelfSyncWorkThread. Static entry points either
 * create the instance on demand or do nothing while it does not exist yet. The worker thread calls
 * back into syncShelfData and syncShelfBookCallBack, whose fetches run outside the object lock,
 * while shelf list and database changes are made under it.
 */
package com.api.content;

import android.text.TextUtils;

import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.UpdateListener;

import com.api.bb.BBNovel;
import com.api.bb.BaseBook;
import com.api.bb.XWorkFavBook;
import com.api.exception.UIException;
import com.ft.core.XMessage;
import com.milevia.api.beans.AppUser;
import com.milevia.firebase.AccountSyncService;
import com.milevia.ui.XApp;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import xiaofei.library.hermeseventbus.HermesEventBus;

public class ShelfDataSyncService
{
    /**
     * Volatile so that the double-checked creation in Instance publishes a fully loaded object.
     */
    private static volatile ShelfDataSyncService mInstance = null;
    /**
     * In-memory shelf; changes are made under this object's lock, and a changed book is moved to
     * the end of the list.
     */
    private final List<XWorkFavBook> mFavBooks = new LinkedList<>();
    private final Set<String> mPayedBooks = new HashSet<>();
    /**
     * Set by the first load call, so every later call returns at once, even one that asks for a
     * sync.
     */
    private boolean isInited = false;
    private AppUser mCurrentAppUser;
    /**
     * Package-private, and read or replaced without the lock by syncBook and destroy.
     */
    ShelfSyncWorkThread syncThread;

    private ShelfDataSyncService() {
        init();
    }

    public static void Load(boolean isSyncSheleOnFirstload) {
        ShelfDataSyncService instance = Instance();
        if (instance != null)
            instance.load(isSyncSheleOnFirstload);
    }

    /**
     * The body runs once per instance. With true, any current worker is stopped before a new one
     * starts, so this path leaves at most one worker running.
     */
    private final synchronized void load(boolean isSyncSheleOnFirstload) {
        if (isInited)
            return;
        isInited = true;
        List<XWorkFavBook> localBooks = new ArrayList<>();
        localBooks.addAll(XApp.getInstance().getDBHelper().loadAllFavReadings());
        mFavBooks.addAll(localBooks);
        if (isSyncSheleOnFirstload) {
            if (syncThread != null) {
                syncThread.stopWork();
            }
            syncThread = null;
            syncThread = new ShelfSyncWorkThread();
            syncThread.startWork();
        }
    }

    private static ShelfDataSyncService Instance() {
        if (mInstance == null) {
            synchronized (ShelfDataSyncService.class) {
                // load runs before mInstance is assigned, so other threads either see null and
                // wait on the class lock, or see an instance whose shelf is already loaded.
                if (mInstance == null) {
                    ShelfDataSyncService instance = new ShelfDataSyncService();
                    instance.load(true);
                    mInstance = instance;
                }
            }
        }
        return mInstance;
    }

    public static final boolean isPayedBook(String bookId) {
        ShelfDataSyncService instance = Instance();
        if (instance != null)
            return instance.mPayedBooks.contains(bookId);

        return false;
    }

    public static final void addPayedBook(String bookId) {
        ShelfDataSyncService instance = Instance();
        if (instance != null)
            instance.doAddPayedBook(bookId);
    }

    /**
     * Unlike the methods that go through Instance, this and the following mInstance checks do
     * nothing until some other call has created the instance.
     */
    public static void syncShelfData()
    {
        if (mInstance != null)
            mInstance.doSyncShelfData();
    }

    public static void syncShelfBookCallBack(String bookId, String dirId)
    {
        if (mInstance != null)
            mInstance.doSyncShelfBook(bookId, dirId);
    }

    public static void doSyncBook(String bookId, String dirId)
    {
        if (mInstance != null)
            mInstance.syncBook(bookId, dirId);
    }

    /**
     * A worker is created and started only when none exists; the request is then queued, and a
     * worker that has already been stopped drops it silently.
     */
    private void syncBook(String bookId, String dirId)
    {
        if (syncThread == null)
        {
            if (syncThread != null)
                syncThread.stopWork();
            syncThread = null;
            syncThread = new ShelfSyncWorkThread();
            syncThread.startWork();
        }

        if (syncThread != null)
            syncThread.doSyncShelfBook(bookId, dirId);
    }

    public static final void addFavBooks(XWorkFavBook favBook) {
        ShelfDataSyncService instance = Instance();
        if (instance != null) {
            instance.addFavBook(favBook);
        }
    }

    /**
     * Builds a new list from a copy of the set, so the order follows the HashSet and carries no
     * meaning.
     */
    public static final List<String> getPayedBookIds() {
        ShelfDataSyncService instance = Instance();
        if (instance != null) {
            return new ArrayList<>(instance.doGetPayedBookIds());
        }

        return new ArrayList<>();
    }

    public static final void deleteBook(XWorkFavBook deleteBook) {
        ShelfDataSyncService instance = Instance();
        if (instance != null) {
            instance.doDeleteBook(deleteBook);
        }
    }

    /**
     * Returns the live shelf list, not a copy; later changes by the service show through it, and
     * those changes take the lock while reads through this list do not.
     */
    public static final List<XWorkFavBook> getFavBooks() {
        ShelfDataSyncService instance = Instance();
        if (instance != null) {
            return instance.getCacheFavBooks();
        }

        return new ArrayList<>();
    }

    public static final void clear()
    {
        ShelfDataSyncService instance = Instance();
        if (instance != null) {
            instance.doClear();
        }
    }

    public static final void Destroy() {
        if (mInstance != null)
            mInstance.destroy();
    }

    /**
     * Does nothing when no app user was found at construction. Otherwise the id goes into both the
     * local set and the user's list, and the user record is sent with a listener that ignores the
     * outcome.
     */
    private synchronized void doAddPayedBook(String bookId) {
        if (mCurrentAppUser == null)
            return;
        mPayedBooks.add(bookId);
        mCurrentAppUser.payedBookIds.add(bookId);
        mCurrentAppUser.update(new UpdateListener() {
            @Override
            public void done(BmobException e) {
            }
        });
    }

    private synchronized void doClear() {
        XApp.getInstance().getDBHelper().clear();
    }

    private synchronized Set<String> doGetPayedBookIds() {
        return new HashSet<>(mPayedBooks);
    }

    /**
     * The app user is read only here, so this instance keeps the user it found at construction.
     */
    private synchronized void init()
    {
        mCurrentAppUser = AccountSyncService.getAppUser();
        if (mCurrentAppUser != null)
            mPayedBooks.addAll(mCurrentAppUser.payedBookIds);
    }

    private void destroy()
    {
        if (syncThread != null)
            syncThread.stopWork();
        syncThread = null;
    }

    private List<XWorkFavBook> getCacheFavBooks() {
        return mFavBooks;
    }

    /**
     * Removes any entry equal to favBook and appends it again, so a re-added book moves to the
     * end. The read time is stamped before the add, which lets doSyncShelfData keep books added
     * while it fetches. Messages 257 and 275 are posted after the database write.
     */
    private synchronized void addFavBook(XWorkFavBook favBook) {
        if (favBook == null)
            return;
        {
            mFavBooks.remove(favBook);
            favBook.setLastReadTime(System.currentTimeMillis());
            mFavBooks.add(favBook);
            XApp.getInstance().getDBHelper().createOrUpdateFavReadBook(favBook);

            HermesEventBus.getDefault().post(XMessage.obtain(257));
            HermesEventBus.getDefault().post(XMessage.obtain(275));
        }
    }

    private synchronized void doDeleteBook(XWorkFavBook deleteBook) {
        if (deleteBook == null)
            return;
        mFavBooks.remove(deleteBook);
        XApp.getInstance().getDBHelper().deleteBookById(deleteBook);
        HermesEventBus.getDefault().post(XMessage.obtain(257));
    }

    /**
     * Replaces the whole set; with null bookIds, addAll throws after the set has already been
     * cleared.
     */
    public synchronized void updatePayedBooks(Set<String> bookIds)
    {
        mPayedBooks.clear();
        mPayedBooks.addAll(bookIds);
    }

    public static void doUpdatePayedBooks(Set<String> bookIds)
    {
        if (mInstance != null)
            mInstance.updatePayedBooks(bookIds);
    }

    /**
     * Refetches every stored shelf book and rewrites the shelf, keeping the stored order. Network
     * work runs without the lock; the rewrite of the database and the swap of the cache are locked.
     */
    public void doSyncShelfData()
    {
        // Taken before the stored list is read, so any book that addFavBook stamps during the
        // fetch has a read time at or after this value.
        long syncStart = System.currentTimeMillis();
        List<XWorkFavBook> list = XApp.getInstance().getDBHelper().loadAllFavReadings();
        List<XWorkFavBook> newBooks = new LinkedList<>();
        for (XWorkFavBook b : list)
        {
            BBNovel nv = null;
            BaseBook fake = new BaseBook();
            fake.setBookId(b.getBookId());
            // The throwaway BaseBook carries only the id, which is all the fetcher lookup is
            // given.
            BaseBookContentFetcher fetcher = BookContentFetcherCollection.getContentFetcher(fake);
            try
            {
                // A missing fetcher or a UIException leaves nv null, and the stored entry is then
                // kept unchanged.
                if (fetcher != null)
                    nv = fetcher.getBook(b.getBookId(), b.dirId);
            }
            catch (UIException e)
            {
                e.printStackTrace();
            }

            // Finished books are fetched, but the fetch is discarded and the stored entry is kept.
            if (nv != null && !nv.isFinished)
            {
                BBNovel cacheBook = XApp.getInstance().getDBHelper().getCacheBook(b.getBookId());
                if (cacheBook != null)
                    nv.syncBookUpdateState(cacheBook);

                // fetcher is non-null here, since nv can only be set through it.
                if (nv.isUpdate())
                    fetcher.clearCacheDir(fake);
                XApp.getInstance().getDBHelper().syncCacheBook(nv);

                // Rebuilt from the fetched book, with reading progress copied from the stored
                // entry.
                XWorkFavBook fb = XWorkFavBook.createFromFullBook(nv);
                fb.setLastReadChapterId(b.getLastReadChapterId());
                fb.setLastReadChapterName(b.getLastReadChapterName());
                fb.setLastReadTime(b.getLastReadTime());
                fb.setReadOffset(b.getReadOffset());
                fb.setReadPercent(b.getReadPercent());
                fb.setNewChapterCount(nv.newChapterCount);
                newBooks.add(fb);
            }
            else
            {
                newBooks.add(b);
            }
        }
        synchronized (this)
        {
            // Books added to the shelf while the books were fetched (addFavBook stamps their read
            // time) are kept as they are now, not as the earlier snapshot had them.
            for (XWorkFavBook c : mFavBooks)
            {
                if (c.getLastReadTime() >= syncStart)
                {
                    // remove works by equals, so the fresher entry replaces the fetched one and
                    // goes to the end; a book not yet in newBooks is simply appended.
                    newBooks.remove(c);
                    newBooks.add(c);
                }
            }
            // The stored list is cleared and rewritten in full, in newBooks order.
            XApp.getInstance().getDBHelper().clearFavList();
            XApp.getInstance().getDBHelper().insert(newBooks);

            // When newBooks is empty, the in-memory list keeps its old contents even though the
            // stored list is now empty.
            if (!newBooks.isEmpty())
            {
                mFavBooks.clear();
                mFavBooks.addAll(newBooks);
            }
        }
    }

    /**
     * Runs on the worker thread when a queued request comes due, and an empty id is ignored. A
     * failed shelf lookup leaves storedBook null, so the new entry starts without reading progress. Any
     * failed fetch leaves nv null, and then nothing changes.
     */
    private void doSyncShelfBook(String toBookId, String dirId)
    {
        if (TextUtils.isEmpty(toBookId))
            return;
        BBNovel nv = null;
        BaseBook fake = new BaseBook();
        fake.setBookId(toBookId);
        // getContentFetcher may return null; getBook then throws NullPointerException, which the
        // plain Exception catch swallows, leaving nv null.
        BaseBookContentFetcher fetcher = BookContentFetcherCollection.getContentFetcher(fake);

        XWorkFavBook storedBook = null;
        try
        {
            // A lookup error is printed, and storedBook stays null.
            storedBook = XApp.getInstance().getDBHelper().getFavBookByBookId(toBookId);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        try
        {
            nv = fetcher.getBook(toBookId, dirId);
        }
        catch (UIException e)
        {
            e.printStackTrace();
        }
        catch (Exception e)
        {
        }

        if (nv != null)
        {
            BBNovel cacheBook = XApp.getInstance().getDBHelper().getCacheBook(toBookId);
            if (cacheBook != null)
                nv.syncBookUpdateState(cacheBook);

            if (nv.isUpdate())
                fetcher.clearCacheDir(fake);
            XApp.getInstance().getDBHelper().syncCacheBook(nv);
            XWorkFavBook fb = XWorkFavBook.createFromFullBook(nv);

            // Carry the reading progress over from the stored shelf entry
            if (storedBook != null)
            {
                fb.setLastReadChapterId(storedBook.getLastReadChapterId());
                fb.setLastReadChapterName(storedBook.getLastReadChapterName());
                fb.setLastReadTime(storedBook.getLastReadTime());
                fb.setReadOffset(storedBook.getReadOffset());
                fb.setReadPercent(storedBook.getReadPercent());
                // Set only when there is a stored entry; otherwise fb keeps the value it was
                // created with.
                fb.setNewChapterCount(nv.newChapterCount);
            }
            try
            {
                // List and database are updated under the lock, so this cannot interleave with the
                // rewrite in doSyncShelfData; the book ends up last in the list.
                synchronized (this)
                {
                    mFavBooks.remove(fb);
                    mFavBooks.add(fb);
                    XApp.getInstance().getDBHelper().syncFavBook(fb);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            // Posted even if the database write above failed and was only printed.
            HermesEventBus.getDefault().post(XMessage.obtain(257));
        }
    }
}
