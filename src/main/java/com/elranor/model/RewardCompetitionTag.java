package com.elranor.model;

/**
 * A catalogue tag from the Ekka tags JSON: {tag_id, icon, tag_name}.
 */
public class RewardCompetitionTag {

    public int tag_id;

    /** Icon URL, possibly without a scheme. */
    public String icon;

    public String tag_name;

    public RewardCompetitionTag(int tag_id, String icon, String tag_name) {
        this.tag_id = tag_id;
        this.icon = icon;
        this.tag_name = tag_name;
    }
}
