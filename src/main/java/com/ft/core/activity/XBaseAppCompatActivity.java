package com.ft.core.activity;

/**
 * The base of the pay screen: the same services as BaseAppCompatActivity.
 */
public class XBaseAppCompatActivity extends BaseAppCompatActivity {
}
