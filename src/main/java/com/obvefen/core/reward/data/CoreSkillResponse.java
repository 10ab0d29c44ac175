/*
 * Parses a skill challenge answer into nested objects, response, then challenge, then question,
 * each level taking its keys out of the map it is given. A missing level becomes null instead of
 * an error, and "correct" falls back to false.
 */
package com.obvefen.core.reward.data;

import com.obvefen.api.reward.data.skill.SkillChallenge;
import com.obvefen.api.reward.data.skill.SkillQuestion;
import com.obvefen.core.CoreUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The skill answers: {"challenge": {"question": {"id", "offer_id", "text", "choices"},
 * "correct": ..}}, "correct" only once the question is answered.
 */
public class CoreSkillResponse {

    private final SkillChallenge challenge;

    public CoreSkillResponse(Map map) {
        // A missing "challenge" leaves the challenge null.
        Map values = (Map) map.remove("challenge");
        challenge = values == null ? null : new CoreSkillChallenge(values);
    }

    /**
     * A null map gives null instead of an empty result.
     */
    public static CoreSkillResponse make(Map map) {
        return map == null ? null : new CoreSkillResponse(map);
    }

    /**
     * Null when the answer held no challenge.
     */
    public SkillChallenge getChallenge() {
        return challenge;
    }

    static class CoreSkillChallenge implements SkillChallenge {
        private final SkillQuestion question;
        private final boolean correct;

        CoreSkillChallenge(Map values) {
            Map questionValues = (Map) values.remove("question");
            // A missing "question" leaves the question null.
            question = questionValues == null ? null : new CoreSkillQuestion(questionValues);
            // With the default false, an unanswered question and a wrong answer both read as not
            // correct.
            correct = CoreUtils.asBoolean(values.remove("correct"), false);
        }

        @Override
        public SkillQuestion getQuestion() {
            return question;
        }

        @Override
        public boolean isCorrect() {
            return correct;
        }
    }

    static class CoreSkillQuestion implements SkillQuestion {
        private final String id;
        private final String offer_id;
        private final String text;
        private final List<String> choices = new ArrayList<>();

        CoreSkillQuestion(Map values) {
            // The ids pass through asString, so numeric ids become text; "text" is cast directly
            // and must be a string or null.
            id = CoreUtils.asString(values.remove("id"));
            offer_id = CoreUtils.asString(values.remove("offer_id"));
            text = (String) values.remove("text");
            List list = (List) values.remove("choices");
            if (list != null) {
                // Choices keep their order, and a missing list leaves them empty.
                for (Object choice : list) {
                    choices.add(CoreUtils.asString(choice));
                }
            }
        }

        @Override
        public String getID() {
            return id;
        }

        @Override
        public String getOfferID() {
            return offer_id;
        }

        @Override
        public String getText() {
            return text;
        }

        @Override
        public List<String> getChoices() {
            // Returns the object's own list, not a copy.
            return choices;
        }
    }
}
