package com.milevia.bean;

import java.io.Serializable;

/**
 * One row of the tale reader. type: 0 text, 1 image, 2 title, 3 copyright, 4 tag list, 5 large
 * image.
 */
public class BaseNode implements Serializable {
    public int type;
}
