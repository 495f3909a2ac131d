package com.qualedex.utils;

/**
 * The game's launcher activity.
 */
public class BaseMainActivity extends UtilActivity {
}
