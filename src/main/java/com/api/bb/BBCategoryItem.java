package com.api.bb;

import java.io.Serializable;

/**
 * One entry of a source category, parsed by Gson from the raw JSON strings of XCategory. No field
 * of it is read yet.
 */
public class BBCategoryItem implements Serializable {
}
