/*
 * Builds HTML strings for a quiz held in BookDataCache. Each question becomes an encoded text div
 * followed by numbered answer links whose href carries the answer's index. page wraps the body
 * with scripts the caller can run to colour an answer, fill the explanation element and show the
 * next link. renderAll lists every question without explanation or next elements; renderQuestion
 * renders a single question with them. Answer indices start at 0, matching
 * QuizQuestion.getCorrectAnswerIndex.
 */
package app.quiz;

import android.text.TextUtils;

import java.util.List;

/**
 * The page of a quiz: a question with its answers (links "Q-ANSWER-n", elements "answer-n"), a
 * place for the explanation and the next button (link "Q-NEXT"), and the scripts the reader
 * calls to colour an answer and show the explanation and the button.
 */
public class QuizRenderer {
  private final BookDataCache quiz;

  public QuizRenderer(BookDataCache quiz) {
    this.quiz = quiz;
  }

  /**
   * The page with every question of the quiz.
   */
  public String renderAll() {
    StringBuilder body = new StringBuilder();
    List<QuizQuestion> questions = quiz.getQuestions();
    for (QuizQuestion question : questions) {
      appendQuestion(body, question);
    }
    return page(body);
  }

  /**
   * The page with the question; an empty page without one.
   */
  public String renderQuestion(QuizQuestion question) {
    StringBuilder body = new StringBuilder();
    if (question != null) {
      appendQuestion(body, question);
      body.append("<div id=\"explanation\"></div>");
      // Hidden until showNextButton sets its display to block; the Q-NEXT href identifies the tap.
      body.append("<a id=\"next\" href=\"Q-NEXT\" style=\"display:none\">&gt;</a>");
    }
    return page(body);
  }

  /**
   * The explanation as the text of a script's single-quoted string.
   */
  public String renderExplanation(String code) {
    // htmlEncode turns quotes into entities, so the text can sit inside a single-quoted script
    // string. Backslashes are doubled next, and newlines become <br/> last so the tags are not
    // encoded: "a\nb" gives "a<br/>b".
    return TextUtils.htmlEncode(code).replace("\\", "\\\\").replace("\n", "<br/>");
  }

  private void appendQuestion(StringBuilder body, QuizQuestion question) {
    // The text is HTML-encoded, so characters such as < or & appear literally.
    body.append("<div class=\"quiz-question\">").append(TextUtils.htmlEncode(question.getText())).append("</div>");
    for (int i = 0; i < question.getAnswers().size(); i++) {
      // Example: the second answer gets href "Q-ANSWER-1" and id "answer-1", the id that
      // changeAnswerColor is given.
      body.append("<a href=\"Q-ANSWER-").append(i).append("\"><div class=\"quiz-answer\" id=\"answer-").append(i).append("\">")
          .append(TextUtils.htmlEncode(question.getAnswers().get(i).getText())).append("</div></a>");
    }
  }

  private static String page(StringBuilder body) {
    return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"/><script>"
        + "function changeAnswerColor(id, color, background) { var el = document.getElementById(id);"
        + " el.style.color = color; el.style.backgroundColor = background; }"
        + "function showExplanation(text) { document.getElementById('explanation').innerHTML = text; }"
        + "function showNextButton() { document.getElementById('next').style.display = 'block'; }"
        + "function showExplanationAndNextButton(text) { showExplanation(text); showNextButton(); }"
        + "</script></head><body>" + body + "</body></html>";
  }
}
