package com.milevia.xw.ui.view.readmenu;

/** The reader's colour themes; ReadTheme gives their colours. Stored by name. */
public enum ReadThemeName {
    CLASSIC,
    NIGHT
}
