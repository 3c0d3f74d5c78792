package com.belnonex.iflow.server.dataobjects;

import java.io.Serializable;
import java.util.HashMap;

/**
 * The tally of the work items of a voting activity: the counts by state, and the votes per
 * choice (arrow label).
 */
public class VoteTallyStruct implements Serializable {

    public int voterPoolSize;
    public int numberOfAssignees;
    public int numVoted;
    public int numDeclined;
    public int numNotVoted;

    /**
     * Holds only the choices that have at least one vote. A choice that was never counted has no
     * entry.
     */
    private HashMap voteCounts = new HashMap();

    /** Returns the number of votes for the choice, 0 if it has none. */
    public int getVoteCount(String choice) {
        Integer count = (Integer) voteCounts.get(choice);
        return (count == null) ? 0 : count.intValue();
    }

    /**
     * The first call for a choice stores 1. For example, three calls for "Yes" make
     * getVoteCount("Yes") return 3.
     */
    public void incrementVoteCount(String choice) {
        voteCounts.put(choice, Integer.valueOf(getVoteCount(choice) + 1));
    }
}
