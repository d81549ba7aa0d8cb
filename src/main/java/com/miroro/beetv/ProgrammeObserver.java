/*
 * Redraws PlayerActivity's programme info whenever the observed guide list changes; codes other
 * than 10 do nothing.
 */
package com.miroro.beetv;

import androidx.lifecycle.Observer;

import java.util.ArrayList;

import epg.Programme;

/** Observers of PlayerActivity: 10 redraws the programme info. */
public final class ProgrammeObserver implements Observer<ArrayList<Programme>> {

    private final int job;
    private final PlayerActivity activity;

    public ProgrammeObserver(int job, PlayerActivity activity) {
        this.job = job;
        this.activity = activity;
    }

    @Override
    public void onChanged(ArrayList<Programme> programmes) {
        switch (job) {
            case 10:
                activity.updateProgrammeInfo(programmes);
                break;
        }
    }
}
