package com.obvefen.api.reward.data.skill;

import java.util.List;

/**
 * A skill-testing question tied to an offer; answer it with
 * RewardsManager.answerSkillQuestion(getOfferID(), getID(), one of getChoices()).
 */
public interface SkillQuestion {
    String getID();

    String getOfferID();

    String getText();

    List<String> getChoices();
}
