/*
 * Lets the activity stop any running lookup through a single type. AsyncTask subclasses meet
 * cancel(boolean) by inheritance.
 */
package com.ralsavia;

/**
 * A track-info lookup that is still running. The activity keeps it so the spinner's cancel can
 * stop it; the tasks get cancel(boolean) from AsyncTask.
 */
interface PendingRequest {
    boolean cancel(boolean mayInterruptIfRunning);

    /**
     * The tags of a track, reported on the main thread. A tag the file does not have is null.
     */
    interface Listener {
        void onMetadata(String title, String artist, String album, String year);
    }
}
