package com.obvefen.api.reward.data.skill;

/**
 * A skill question and, once answered, whether the answer was right.
 */
public interface SkillChallenge {
    SkillQuestion getQuestion();

    boolean isCorrect();
}
