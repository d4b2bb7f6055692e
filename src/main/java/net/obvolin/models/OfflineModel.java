/*
 * Serializable record of one answer, linking the answer text to a question id, a question uid and
 * an assign id.
 */
package net.obvolin.models;

import java.io.Serializable;

public class OfflineModel implements Serializable {
    /**
     * The fields are public and also have accessors, so values may be read or written either way.
     * All of them start null.
     */
    public String answer_text;
    public String question_id;
    public String assign_id;
    public String QUESTION_UID;

    public String getAssign_id() {
        return assign_id;
    }
    public void setAssign_id(String assign_id) {
        this.assign_id = assign_id;
    }

    public void setQUESTION_UID(String QUESTION_UID) {
        this.QUESTION_UID = QUESTION_UID;
    }

    public String getQUESTION_UID() {
        return QUESTION_UID;
    }

    public void setQuestion_id(String question_id) {
        this.question_id = question_id;
    }

    public String getQuestion_id() {
        return question_id;
    }

    public String getAnswer_text() {
        return answer_text;
    }

    public void setAnswer_text(String answer_text) {
        this.answer_text = answer_text;
    }
}
