/*
 * Holds one book's quiz: a BookOptions of settings and a list of questions. Both are created once
 * and changed in place, so callers fill them through the getters, and clear empties both for
 * reuse.
 */
package app.quiz;

import app.caption.BookOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * The quiz data of a book: its questions and its settings.
 */
public class BookDataCache {
  private final BookOptions settings = new BookOptions();
  private final List<QuizQuestion> questions = new ArrayList<>();

  public BookOptions getSettings() {
    return settings;
  }

  public List<QuizQuestion> getQuestions() {
    return questions;
  }

  /**
   * The question with the number, counted from 1; null past the last one.
   */
  public QuizQuestion getQuestion(int number) {
    // Numbers start at 1: with three questions, 1 gives the first and 3 the third, while 0 or 4
    // give null rather than throwing.
    return (number >= 1 && number <= questions.size()) ? questions.get(number - 1) : null;
  }

  /**
   * True when the quiz shows all its questions on one page rather than one at a time.
   */
  public boolean showsAllQuestions() {
    return settings.isEnabled("show-all-questions");
  }

  /**
   * The audio played after a right or a wrong answer.
   */
  public String getAnswerAudio(boolean correct) {
    return settings.getString(correct ? "right-answer-audio" : "wrong-answer-audio");
  }

  public void clear() {
    settings.clear();
    questions.clear();
  }
}
