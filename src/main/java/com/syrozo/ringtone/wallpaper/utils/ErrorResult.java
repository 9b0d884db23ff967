package com.syrozo.ringtone.wallpaper.utils;

/**
 * EventBus event: a request failed or found nothing, so the no-result text is shown.
 */
public class ErrorResult {
}
