/*
 * A Runnable that redraws PlayerActivity's programme info from a list fixed at construction, so it
 * uses that list even if the guide has changed since it was posted; only job 9 does anything.
 */
package com.miroro.beetv;

import java.util.ArrayList;

import epg.Programme;

/** Programme tasks of PlayerActivity: 9 redraws the programme info with a list. */
public final class ProgrammeUpdateTask implements Runnable {

    private final PlayerActivity activity;
    private final int job;
    private final ArrayList<Programme> programmes;

    public ProgrammeUpdateTask(PlayerActivity activity, int job, ArrayList<Programme> programmes) {
        this.activity = activity;
        this.job = job;
        this.programmes = programmes;
    }

    @Override
    public void run() {
        switch (job) {
            case 9:
                activity.updateProgrammeInfo(programmes);
                break;
        }
    }
}
