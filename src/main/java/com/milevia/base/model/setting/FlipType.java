package com.milevia.base.model.setting;

/** How the reader turns a page; auto_read scrolls by itself. Stored by name. */
public enum FlipType {
    none,
    slide,
    cover,
    auto_read
}
