/*
 * Plain carrier for a multi-turn check: whether to keep asking the user, the question to ask and a
 * result text; toString prints all three.
 */
package com.drarenor.aiready.graph.rag.agent.entity;

public class MutiTurnResult {
    /**
     * Boxed, so it stays null when unset; callers that unbox it need a null check first.
     */
    Boolean followUp;//是否继续追问
    String followUpQuestion;//追问问题是什么
    String result;

    public Boolean getFollowUp() {
        return followUp;
    }

    public void setFollowUp(Boolean followUp) {
        this.followUp = followUp;
    }

    public String getFollowUpQuestion() {
        return followUpQuestion;
    }

    public void setFollowUpQuestion(String followUpQuestion) {
        this.followUpQuestion = followUpQuestion;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    @Override
    public String toString() {
        return "MutiTurnResult{" +
                "followUp=" + followUp +
                ", followUpQuestion='" + followUpQuestion + '\'' +
                ", result='" + result + '\'' +
                '}';
    }
}
