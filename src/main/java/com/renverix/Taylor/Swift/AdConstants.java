package com.renverix.Taylor.Swift;

/**
 * Part of the ad service's stand-in (see AdHelper).
 */
final class AdConstants {
    static final int DEFAULT_PRIORITY = 0;

    private AdConstants() {
    }
}
