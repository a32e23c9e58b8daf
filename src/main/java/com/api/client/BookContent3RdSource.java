/*
 * Serializable record of five public strings describing one web source; it has no behaviour.
 */
package com.api.client;

import java.io.Serializable;

public class BookContent3RdSource implements Serializable {
    public String WebName;
    public String Url;
    public String RegRule;
    public String Replacement;
    public String ReplaceValue;
}
