package com.renverix.Taylor.Swift;

/**
 * Told on the main thread whether FileDeleter deleted its file.
 */
public interface DeleteResultListener {
    void onResult(boolean success);
}
