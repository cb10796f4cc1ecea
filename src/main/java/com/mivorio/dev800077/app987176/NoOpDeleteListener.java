/*
 * Delete callback that ignores the result, used for cache file deletions whose outcome the service
 * does not act on.
 */
package com.mivorio.dev800077.app987176;

final class NoOpDeleteListener implements FileDeleteTask.DeleteListener {
    final AudioCacheService service;
    final String path;

    NoOpDeleteListener(AudioCacheService service, String path) {
        this.service = service; this.path = path;
    }

    @Override
    public void onDeleted(boolean success) {
        // Noop
    }
}
