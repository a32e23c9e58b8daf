/* Stand-in for Bmob's cloud SDK (cn.bmob.v3), which no registry serves: the error handed to the listeners. */
package cn.bmob.v3.exception;

public class BmobException extends Exception {
    /** Code for a failure of the local table store (reading or writing a table file). */
    public static final int STORE_ERROR = 9015;
    /** Code for an update of an object that has no row. */
    public static final int OBJECT_NOT_FOUND = 101;

    private final int errorCode;

    public BmobException(int code, String msg) {
        super(msg);
        errorCode = code;
    }

    public BmobException(String msg) {
        this(STORE_ERROR, msg);
    }

    public BmobException(Throwable cause) {
        super(cause);
        errorCode = STORE_ERROR;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
