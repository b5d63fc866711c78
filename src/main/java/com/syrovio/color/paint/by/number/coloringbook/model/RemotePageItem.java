package com.syrovio.color.paint.by.number.coloringbook.model;

import com.liulishuo.okdownload.OkDownloadProvider;

import java.util.Date;

import repository.AppContainer;

/**
 * One page of the catalogue as pages/TAG.json lists it. The user's work on the page and its unlock
 * are joined from the device's stores when asked.
 */
public class RemotePageItem {
    private String id;
    private String thumb;
    private String zip;
    /** Width divided by height. */
    private float ratio;
    private boolean lock;
    private boolean buildIn;
    /** Milliseconds since the epoch; 0 when the page has no date. */
    private long onshelfTime;

    public String getRawId() {
        return id;
    }

    public String getThumb() {
        return thumb;
    }

    public String getZip() {
        return zip;
    }

    public float getRatio() {
        return ratio;
    }

    public boolean isBuildIn() {
        return buildIn;
    }

    /**
     * A locked page stays locked until the unlock manager has recorded its unlock.
     */
    public boolean isLock() {
        // Asks the unlock manager on each call, so a page unlocked later reads as unlocked without
        // reloading the list.
        return lock && !AppContainer.getInstance(OkDownloadProvider.context).getUnlockManager().isUnlocked(id);
    }

    public Date getOnshelfTime() {
        return onshelfTime == 0 ? null : new Date(onshelfTime);
    }

    /**
     * The saved work on this page, or null when the user has not colored it.
     */
    public Work getWork() {
        // Looks the work up by id on each call. Nothing is cached in this item.
        return AppContainer.getInstance(OkDownloadProvider.context).getWorkRepository().getWorkById(id);
    }
}
