package com.obvefen.core.reward.data.skill;

/**
 * Sent by Gson as the body of the answer to a skill question:
 * {"offer_id": .., "question_id": .., "answer": ..}.
 */
public class CoreAnswerRequest {

    private final String offer_id;
    private final String question_id;
    private final String answer;

    public CoreAnswerRequest(String offerID, String questionID, String answer) {
        this.offer_id = offerID;
        this.question_id = questionID;
        this.answer = answer;
    }

    public String getOfferID() {
        return offer_id;
    }

    public String getQuestionID() {
        return question_id;
    }
}
