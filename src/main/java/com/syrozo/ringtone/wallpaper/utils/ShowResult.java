package com.syrozo.ringtone.wallpaper.utils;

/**
 * EventBus event: a request's results are ready to be shown.
 */
public class ShowResult {
}
