/*
 * Holds a question's text, its answers in display order, its audio, a shared explanation with that
 * explanation's audio, and whether it was answered and whether the answer was right. The answer
 * list is returned live, so callers add answers to it directly. Explanation lookups take the
 * chosen answer: if the answer's own explanation has text, it replaces the question's, and the
 * question's explanation audio is then dropped because it belongs to the other text.
 */
package app.quiz;

import app.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * One question of a quiz: its text and audio, its answers, the explanation shown after an answer
 * (an answer's own explanation first) and whether, and how, it was answered.
 */
public class QuizQuestion {
  private final String text;
  private String audio = "";
  private String explanation = "";
  private String explanationAudio = "";
  private final List<QuizAnswer> answers = new ArrayList<>();
  /**
   * Both flags start false and change only through their setters, which the caller uses after an
   * answer.
   */
  private boolean answered = false;
  private boolean correct = false;

  public QuizQuestion(String text) {
    this.text = text;
  }

  public String getText() {
    return text;
  }

  public List<QuizAnswer> getAnswers() {
    return answers;
  }

  /**
   * The place of the right answer in the list, or -1 when no answer is right.
   */
  public int getCorrectAnswerIndex() {
    // Returns the first correct answer, so if two are marked correct, the later one is never
    // reported.
    for (int i = 0; i < answers.size(); i++) {
      if (answers.get(i).isCorrect()) {
        return i;
      }
    }
    return -1;
  }

  public String getAudio() {
    return audio;
  }

  public void setAudio(String audio) {
    this.audio = audio;
  }

  public boolean hasQuestionAudio() {
    return StringUtils.hasText(audio);
  }

  /**
   * True when the question or one of its answers has audio.
   */
  public boolean hasAudio() {
    // Answer audio is checked first; the question's own audio is the fallback.
    for (QuizAnswer answer : answers) {
      if (answer.hasAudio()) {
        return true;
      }
    }
    return hasQuestionAudio();
  }

  public void setExplanation(String explanation, String audio) {
    this.explanation = explanation;
    this.explanationAudio = audio;
  }

  public String getExplanation(QuizAnswer answer) {
    // An answer with an explanation gets that text; an answer whose explanation is empty gets the
    // question's.
    return StringUtils.hasText(answer.getExplanation()) ? answer.getExplanation() : explanation;
  }

  /**
   * The audio of the explanation: the question's, as an answer's explanation has no audio of its
   * own.
   */
  public String getExplanationAudio(QuizAnswer answer) {
    // Pairs with getExplanation: when the answer's own text is shown, this returns "", so the
    // question's explanation audio is not played with it.
    return StringUtils.hasText(answer.getExplanation()) ? "" : explanationAudio;
  }

  public boolean isAnswered() {
    return answered;
  }

  public void setAnswered(boolean answered) {
    this.answered = answered;
  }

  public boolean isCorrect() {
    return correct;
  }

  public void setCorrect(boolean correct) {
    this.correct = correct;
  }
}
