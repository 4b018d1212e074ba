/*
 * An answer's text and correctness are fixed at construction, while its audio and explanation
 * start empty and can be set later. hasAudio uses StringUtils.hasText, so empty audio counts as
 * none, and QuizQuestion checks the answer's explanation before its own.
 */
package app.quiz;

import app.util.StringUtils;

/**
 * One answer of a quiz question: its text, whether it is the right one, the audio that reads it
 * and the explanation given when it is chosen.
 */
public class QuizAnswer {
  private final String text;
  private final boolean correct;
  /**
   * Starts as an empty string rather than null.
   */
  private String audio = "";
  private String explanation = "";

  public QuizAnswer(String text, boolean correct) {
    this.text = text;
    this.correct = correct;
  }

  public String getText() {
    return text;
  }

  public boolean isCorrect() {
    return correct;
  }

  public String getAudio() {
    return audio;
  }

  public boolean hasAudio() {
    return StringUtils.hasText(audio);
  }

  public void setAudio(String audio) {
    this.audio = audio;
  }

  public String getExplanation() {
    return explanation;
  }

  public void setExplanation(String explanation) {
    this.explanation = explanation;
  }
}
