/*
 * Lists the states a playlist goes through while loading, expanding and saving, each ending in
 * success, error or cancellation, plus UNKNOWN, FRESH, STALE and NOT_FOUND.
 */
package com.mivorio.dev800077.app987176;

/**
 * The states a playlist manager reports in its broadcasts and persists for readStatus. The names
 * are stored in SharedPreferences, so renaming a constant breaks stored values.
 */
public enum PlaylistStatus
{
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
