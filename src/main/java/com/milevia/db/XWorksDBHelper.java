/*
 * Builds the app's tables from the TABLES list with ORMLite and exposes grouped read and write
 * methods over them. Callers get the single helper through getHelper and call those methods
 * directly. Each method asks getDao for its DAO on every call. Writes are keyed by each class's id
 * field, so createOrUpdate replaces an existing row rather than duplicating it. Download rows and
 * bookmarks are the exceptions: they are matched by column values instead of by key.
 */
package com.milevia.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.api.bb.BBNovel;
import com.api.bb.BaseBook;
import com.api.bb.XNovelReadRecord;
import com.api.bb.XWorkFavBook;
import com.api.client.ClientUserData;
import com.download.ChapterDownloadTask;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.milevia.base.model.BookMarkInfo;
import com.milevia.bean.BBTale;
import com.milevia.bean.BBTaleRecord;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The app's local database: the shelf, cached book info, reading records, statistics logs, pending
 * downloads, bookmarks, and favourite and read tales. One instance per process. Apart from the DAO
 * getters, a database error is logged and the method returns null, an empty list or false.
 */
public class XWorksDBHelper extends OrmLiteSqliteOpenHelper {
    /**
     * Changing the file name makes the app open a new, empty database.
     */
    private static final String DB_NAME = "xworks.db";
    /**
     * Raising this runs onUpgrade, which only creates missing tables. A new field on an existing
     * class therefore gets no column.
     */
    private static final int DB_VERSION = 1;
    /**
     * onCreate creates a table for each class listed here, so a newly persisted class must be
     * added or it will have no table.
     */
    private static final Class<?>[] TABLES = {XWorkFavBook.class, BBNovel.class, XNovelReadRecord.class,
            ClientUserData.class, ChapterDownloadTask.class, BookMarkInfo.class, BBTale.class, BBTaleRecord.class};

    /**
     * Created lazily inside the synchronized getHelper.
     */
    private static XWorksDBHelper sHelper;

    private XWorksDBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * Synchronized so that two threads cannot each create a helper. It keeps the application
     * context, so the shared instance never holds an activity.
     */
    public static synchronized XWorksDBHelper getHelper(Context context) {
        if (sHelper == null) {
            sHelper = new XWorksDBHelper(context.getApplicationContext());
        }
        return sHelper;
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            for (Class<?> c : TABLES) {
                // createTableIfNotExists leaves existing tables alone, which is what lets
                // onUpgrade call this loop again.
                TableUtils.createTableIfNotExists(connectionSource, c);
            }
        } catch (SQLException e) {
            // onCreate cannot throw a checked exception, so a failure is rethrown unchecked and
            // opening the database fails.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        // No tables are dropped, so existing rows survive an upgrade.
        onCreate(database, connectionSource);
    }

    /**
     * Unlike the two getters below, this returns null on error, so callers must check for null.
     */
    public Dao<ClientUserData, Integer> getLogDao() {
        try {
            return getDao(ClientUserData.class);
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    public Dao<XWorkFavBook, String> getFavReadingDao() throws SQLException {
        return getDao(XWorkFavBook.class);
    }

    public Dao<BBTale, String> getFavTaleDao() throws SQLException {
        return getDao(BBTale.class);
    }

    // ---- shelf (xw_favreads), in reading order: the book read last comes last ----

    public List<XWorkFavBook> loadAllFavReadings() {
        try {
            // Ascending by the "mLastReadTime" column, so the most recently read book is last. The
            // string must match XWorkFavBook's column name.
            return getFavReadingDao().queryBuilder().orderBy("mLastReadTime", true).query();
        } catch (SQLException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    /**
     * Empties only the shelf table; all other tables keep their rows.
     */
    public void clear() {
        clearFavList();
    }

    public void clearFavList() {
        try {
            // Deletes every row but keeps the table.
            TableUtils.clearTable(getConnectionSource(), XWorkFavBook.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void insert(final List<XWorkFavBook> books) {
        try {
            final Dao<XWorkFavBook, String> dao = getFavReadingDao();
            // Runs all the writes as one batch. An exception on any book ends the loop and is
            // caught below, because callBatchTasks declares Exception.
            dao.callBatchTasks(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    for (XWorkFavBook b : books) {
                        // Keyed by book id, so if the list holds the same book twice, the later
                        // entry wins.
                        dao.createOrUpdate(b);
                    }
                    return null;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void createOrUpdateFavReadBook(XWorkFavBook book) {
        try {
            getFavReadingDao().createOrUpdate(book);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void syncFavBook(XWorkFavBook book) {
        createOrUpdateFavReadBook(book);
    }

    public void deleteBookById(XWorkFavBook book) {
        try {
            // Deletes by the book's id; an id with no row deletes nothing.
            getFavReadingDao().deleteById(book.getBookId());
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public XWorkFavBook getFavBookByBookId(String bookId) {
        try {
            // A missing row also gives null, so null does not tell a missing book apart from an
            // error.
            return getFavReadingDao().queryForId(bookId);
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    // ---- cached book info (wm_book_cache) ----

    public BBNovel getCacheBook(String id) {
        try {
            Dao<BBNovel, String> dao = getDao(BBNovel.class);
            // Null when the book is not cached or the query fails.
            return dao.queryForId(id);
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    public void syncCacheBook(BBNovel book) {
        try {
            Dao<BBNovel, String> dao = getDao(BBNovel.class);
            // Inserts or replaces by id, so the cache holds at most one row per book.
            dao.createOrUpdate(book);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    // ---- reading records (xw_readed) ----

    public void createOrUpdateReadRecord(XNovelReadRecord record) {
        try {
            Dao<XNovelReadRecord, String> dao = getDao(XNovelReadRecord.class);
            // One record per book id; a newer record replaces the older one.
            dao.createOrUpdate(record);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public XNovelReadRecord getReadRecord(String bookId) {
        try {
            Dao<XNovelReadRecord, String> dao = getDao(XNovelReadRecord.class);
            return dao.queryForId(bookId);
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    // ---- pending downloads: a BaseBook is kept as a ChapterDownloadTask row ----

    public List<BaseBook> loadAllDowloadBooks() {
        // Created before the try, so a failed query still returns a list, empty in that case.
        List<BaseBook> books = new ArrayList<>();
        try {
            Dao<ChapterDownloadTask, Long> dao = getDao(ChapterDownloadTask.class);
            // Ascending by createTime, so the oldest request comes first.
            for (ChapterDownloadTask t : dao.queryBuilder().orderBy("createTime", true).query()) {
                // Only id, name, dirId and chapter count come back from the row; other BaseBook
                // fields keep their defaults.
                BaseBook b = new BaseBook();
                b.bookId = t.getBookId();
                b.name = t.getBookName();
                b.dirId = t.dirId;
                b.chapterCount = t.bookChapterCount;
                books.add(b);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return books;
    }

    public void insertDownloadBook(BaseBook book) {
        // Removes any earlier row for this book so each book appears once. The new createTime then
        // moves the book to the end of loadAllDowloadBooks.
        deleteDownloadBookById(book.getId());
        ChapterDownloadTask t = new ChapterDownloadTask();
        t.setBookId(book.getId());
        t.setBookName(book.getName());
        t.setCreateTime(System.currentTimeMillis());
        t.dirId = book.dirId;
        t.bookChapterCount = book.chapterCount;
        try {
            Dao<ChapterDownloadTask, Long> dao = getDao(ChapterDownloadTask.class);
            // create always inserts; duplicates are avoided only by the delete above.
            dao.create(t);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void deleteDownloadBookById(String bookId) {
        try {
            Dao<ChapterDownloadTask, Long> dao = getDao(ChapterDownloadTask.class);
            // Finds every row whose bookId column equals the id and deletes them together.
            dao.delete(dao.queryForEq("bookId", bookId));
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    // ---- bookmarks, per book and chapter ----

    public void addBookMark(BookMarkInfo mark) {
        try {
            Dao<BookMarkInfo, ?> dao = getDao(BookMarkInfo.class);
            // Plain insert, so adding the same mark twice stores two rows.
            dao.create(mark);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /** The book's bookmarks, the newest first. */
    public List<BookMarkInfo> getBookMarks(String bookId) {
        try {
            Dao<BookMarkInfo, ?> dao = getDao(BookMarkInfo.class);
            // Only rows whose "bookId" column matches, sorted by "time" descending.
            return dao.queryBuilder().orderBy("time", false).where().eq("bookId", bookId).query();
        } catch (SQLException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    public void deleteBookMark(BookMarkInfo mark) {
        try {
            Dao<BookMarkInfo, ?> dao = getDao(BookMarkInfo.class);
            DeleteBuilder<BookMarkInfo, ?> db = dao.deleteBuilder();
            // Matches on book, chapter and offset rather than on a key, so every mark at that
            // exact position is removed, duplicates included.
            db.where().eq("bookId", mark.getBookId()).and().eq("chapterId", mark.getChapterId())
                    .and().eq("offset", mark.getOffset());
            db.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    // ---- tales: favourites (BBTale rows) and reading history (BBTaleRecord rows) ----

    public void addFavTale(BBTale tale) {
        try {
            // Only @DatabaseField columns are written, so the tale's content is not saved.
            getFavTaleDao().createOrUpdate(tale);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void deleteFavTale(BBTale tale) {
        try {
            getFavTaleDao().deleteById(tale.id);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public boolean hasFavTale(String id) {
        try {
            // False both when the id is absent and when the query fails.
            return getFavTaleDao().idExists(id);
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
    }

    public void addTaleHistory(BBTaleRecord record) {
        try {
            Dao<BBTaleRecord, String> dao = getDao(BBTaleRecord.class);
            // Keyed by the tale id, so re-reading a tale updates its one history row, including
            // the readTime the caller set.
            dao.createOrUpdate(record);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
