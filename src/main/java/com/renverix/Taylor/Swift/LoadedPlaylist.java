package com.renverix.Taylor.Swift;

import java.util.ArrayList;
import java.util.List;

/**
 * The stream URLs that a fetched .m3u or .pls playlist lists, in order.
 */
final class LoadedPlaylist {
    final List<String> entries = new ArrayList<String>();
}
