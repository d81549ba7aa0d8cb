package com.miroro.beetv;

import java.util.ArrayList;

import epg.Programme;

/** Runnables on two values: 9 redraws the programme info of a PlayerActivity with a list. */
public final class ProgrammeUpdateTask implements Runnable {

    private final Object target;
    private final int job;
    private final Object value;

    public ProgrammeUpdateTask(Object target, int job, Object value) {
        this.target = target;
        this.job = job;
        this.value = value;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void run() {
        switch (job) {
            case 9:
                ((PlayerActivity) target).updateProgrammeInfo((ArrayList<Programme>) value);
                break;
        }
    }
}
