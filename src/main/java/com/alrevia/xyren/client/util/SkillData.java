package com.alrevia.xyren.client.util;

/** Skill details a detailed tooltip lists: the items a skill works on, their levels and experience, and its tools. */
public final class SkillData {

    private SkillData() {
    }

    public static final class SkillInfo {
        public int skillId;
        public String skillName;
        public int[] itemIds;
        public int[] levelReqs;
        public int[] baseXp;
        public int toolId = -1;
        public int secondaryToolId = -1;
    }
}
