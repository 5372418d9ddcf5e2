/*
 * Names each phase of a playlist job (loading, expanding, saving) and its outcomes, such as
 * success, error or cancellation.
 */
package net.obdevia.quranmp3;

/**
 * The state of a playlist manager's last job. The managers store its name in their preferences,
 * so other components read it back with valueOf.
 */
public enum PlaylistStatus {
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
