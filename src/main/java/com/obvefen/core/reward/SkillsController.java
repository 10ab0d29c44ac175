/*
 * Fetches a skill-test question and submits answers to it, reporting to a listener.
 * fetchSkillQuestion issues a GET without data. answerSkillQuestion wraps the offer ID, question
 * ID and answer in a CoreAnswerRequest and POSTs it, and baseURL reads those IDs back from the
 * request data to build the POST path. onComplete parses the JSON body, checks it with
 * ResponseStatus and turns it into a CoreSkillResponse, handing the question to onSkillsFetched or
 * the challenge to onQuestionAnswered. Server errors go through Errors into an ObveFenError, and
 * onRequestFailed forwards transport failures unchanged.
 */
package com.obvefen.core.reward;

import com.obvefen.api.ObveFenError;
import com.obvefen.api.reward.data.skill.SkillChallenge;
import com.obvefen.api.reward.data.skill.SkillQuestion;
import com.obvefen.core.base.ApiController;
import com.obvefen.core.base.ResponseStatus;
import com.obvefen.core.reward.data.CoreSkillResponse;
import com.obvefen.core.reward.data.skill.CoreAnswerRequest;
import com.obvefen.net.http.HttpResponse;
import com.obvefen.net.s2s.RequestBuilder;
import com.obvefen.net.s2s.RequestProcessor;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SkillsController extends ApiController
{
    // Public types *******************************************************************************

    public enum SKILL_KINDS implements RequestProcessor.RequestTarget
    {
        /**
         * GET of a question, answered through onSkillsFetched.
         */
        FETCH_SKILL,
        /**
         * POST of an answer, answered through onQuestionAnswered.
         */
        SKILL_ANSWER,
    }

    public interface FromSkillsController extends ControllerListener
    {
        /**
         * Receives the question inside the fetched challenge; it is called only when the challenge
         * itself is non-null.
         */
        public void onSkillsFetched(SkillQuestion fetchedSkills);
        /**
         * Receives the challenge from the answer response, which is passed on even when null.
         */
        public void onQuestionAnswered(SkillChallenge answerSkills);
    }

    static class Errors
    {
        public Errors(Map<String, Object> error, Map<String, Object> errors)
        {
            this.error = error;
            this.errors = errors;
        }

        public String getCode()
        {
            if (errors != null && errors.get("code") != null )
            {
                return (String) errors.get("code");
            }
            return "Unknown code";
        }

        public String getMessage()
        {
            // A "message" key mapped to null also falls through to the fallback text.
            if (errors != null && errors.get("message") != null )
            {
                return (String) errors.get("message");
            }
            return "UNKNOWN issue";
        }

        /**
         * Fallback order: errors first, then error.
         */
        public Map<String,Object> getRaw() { return errors!=null ? errors : error; }

        private final Map<String, Object> error;
        private final Map<String, Object> errors;

    }

    // Public *************************************************************************************

    public void fetchSkillQuestion() {
        // No request data is needed, since the GET path in baseURL is fixed.
        getHttp(SKILL_KINDS.FETCH_SKILL, null);
    }

    public void answerSkillQuestion(String offerID,String questionID, String answer)
    {
        // The request object carries the IDs that baseURL needs for the URL, along with the
        // answer, as POST data.
        CoreAnswerRequest answerRequest = new CoreAnswerRequest(offerID, questionID, answer);
        postHttp(SKILL_KINDS.SKILL_ANSWER, answerRequest);
    }

    // Overrides **********************************************************************************

    @Override
    public void baseURL(RequestBuilder builder)
    {
        switch (builder.getMethod())
        {
            case POST:
                // Both IDs are read from the POST data, so a POST body here must be a
                // CoreAnswerRequest or the cast throws.
                String offerID = ((CoreAnswerRequest)builder.getData()).getOfferID();
                String questionID = ((CoreAnswerRequest)builder.getData()).getQuestionID();
                // Each token is replaced literally: offer "o1" and question "q9" give
                // ":host/api/v1/apps/:appid/offers/o1/challenges/skills_test_questions/q9"; a null
                // ID makes String.replace throw NullPointerException.
                builder.setUrl(":host/api/v1/apps/:appid/offers/:offerid/challenges/skills_test_questions/:questionid".replace(":offerid",offerID).replace(":questionid",questionID));
                break;
            case GET:
                // Fetching uses a fixed path with no IDs; other HTTP methods leave the URL
                // unchanged.
                builder.setUrl(":host/api/v1/apps/:appid/challenges/skills_test_question");
                break;
        }
    }

    @Override
    public void onComplete(RequestProcessor.RequestTarget target, HttpResponse response, Throwable throwable, int responseCode, Map<String, List<String>> headers, Map extra) {
        FromSkillsController controller = null;
        if( _managerListener != null && _managerListener.get()!=null )
        {
            // The cast happens before the try, so a listener of the wrong type throws here instead
            // of receiving onFailure.
            controller = (FromSkillsController) _managerListener.get();
        }

        if( controller != null )
        {
            try
            {
                Map result = _gson.fromJson(response.getContent(), Map.class);
                // A null parse result is reported as malformed JSON, including the raw body.
                if( result == null )
                {
                    controller.onFailure( new ObveFenError( String.format(Locale.getDefault(), "Malformed Json returned: [%s]", response.getContent()) ) );
                }
                else
                {
                    ResponseStatus status = new ResponseStatus(result);
                    if( status.checkStatus() )
                    {
                        // A target that is not a SKILL_KINDS throws ClassCastException, which the
                        // catch below reports.
                        switch ((SKILL_KINDS) target)
                        {
                            case FETCH_SKILL:
                                CoreSkillResponse skillResponse = CoreSkillResponse.make(result);
                                // A missing response and a missing challenge are both reported as
                                // no result; the question inside the challenge is not checked.
                                if (skillResponse != null && skillResponse.getChallenge() != null)
                                {
                                    controller.onSkillsFetched(skillResponse.getChallenge().getQuestion());
                                }
                                else
                                {
                                    controller.onFailure(new ObveFenError(String.format("Didn't get a Result: %s", response.getContent())));
                                }
                                break;
                            case SKILL_ANSWER:
                                CoreSkillResponse answerResponse = CoreSkillResponse.make(result);
                                // Only the wrapper is checked here, so a response without a
                                // challenge reaches onQuestionAnswered as null.
                                if (answerResponse != null)
                                {
                                    controller.onQuestionAnswered(answerResponse.getChallenge());
                                } else
                                {
                                    controller.onFailure(new ObveFenError(String.format("Didn't get a Result: %s", response.getContent())));
                                }
                                break;
                        }
                    }
                    else
                    {
                        Errors errorContent = new Errors(status.error, status.errors);
                        // The raw payload here comes from ResponseStatus.getRaw rather than from
                        // Errors, while code and message still come from the errors map.
                        controller.onFailure( new ObveFenError(ObveFenError.Type.ServerError, errorContent.getCode(), errorContent.getMessage(), status.getRaw()));
                    }
                }
            }
            catch(Exception ignore)
            {
                // Exceptions from parsing, casting and the listener's own callbacks all end here
                // with a single fixed message.
                controller.onFailure(new ObveFenError("Offer Response Failed"));
            }
        }
    }

    @Override
    public void onRequestFailed(ObveFenError error, Object cookie)
    {
        FromSkillsController controller = null;
        if( _managerListener != null && _managerListener.get()!=null )
        {
            controller = (FromSkillsController) _managerListener.get();
        }

        if( controller != null )
        {
            // Transport failures are forwarded as is; cookie is ignored.
            controller.onFailure(error);
        }
    }

    // Inheritence ********************************************************************************

    public SkillsController(ControllerListener listener) { super(listener); }

    private final static String TAG = "ObveFen.SkillCtrlr";
}
