package com.brametia.scaryringtonestodays;

/**
 * Status of a playlist manager's current operation; stored by name in shared preferences and
 * sent in the status extra of its broadcasts.
 */
public enum PlaylistStatus
{
    /**
     * Stored by name, so renaming a constant leaves saved values that valueOf cannot read.
     */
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
