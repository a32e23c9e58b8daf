/*
 * Serializable holder for a piece of text content, tagged with one of the integer type codes below
 * and with an online flag.
 */
package com.api.bb;

import java.io.Serializable;

public class BBCopyRight implements Serializable {
    public static final int help = -1;
    public static final int privacy = 0;
    public static final int copyright = 1;
    public static final int vip_help = 2;
    public static final int boy_category = 4;
    public static final int girl_category = 5;
    public static final int bl_category = 6;
    public static final int mrg_config_wm = 8;
    public static final int help_1 = 9;
    //点滴
    public static final int mrg_config_diandi = 10;
    /**
     * Holds the text that the type code classifies.
     */
    public String content;
    public int type;
    public boolean onLine;
}
