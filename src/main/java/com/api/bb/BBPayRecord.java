package com.api.bb;

/**
 * A PayRecord as a row of the Bmob table "BBPayRecord".
 */
public class BBPayRecord extends PayRecord {
}
