package service;

import repository.AppContainer;
import repository.WorkRepository;

/**
 * Download states of page zips, and the queue that stores a work's saved progress.
 */
public class DownloadManager {
    private final WorkRepository workRepository;

    public enum DownloadState {
        RUNNING,
        COMPLETE,
        FAIL
    }

    /**
     * Immutable: a new status is made for each state or progress change.
     */
    public static class DownloadStatus {
        private final DownloadState state;
        private final int progress;

        public DownloadStatus(DownloadState state, int progress) {
            this.state = state;
            this.progress = progress;
        }

        public DownloadState getState() {
            return state;
        }

        /**
         * 0-100.
         */
        public int getProgress() {
            return progress;
        }
    }

    public DownloadManager(WorkRepository workRepository) {
        this.workRepository = workRepository;
    }

    /**
     * Stores the work's progress (0-100) and the time, then calls back on the same thread.
     */
    public void enqueue(String pageId, int progress, AppContainer.WorkCallback callback) {
        // updateWork is synchronized and posts its list, so enqueue may run on any thread.
        workRepository.updateWork(pageId, progress);
        // Always true; if updateWork throws, the callback is never reached.
        callback.onResult(true);
    }
}
