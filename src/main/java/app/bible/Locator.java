/*
 * Holds a mutable position of book, term, optional owning Bible and depth, changed in place by
 * setters; isValid checks only the book and term.
 */
package app.bible;

public class Locator {

	private Book book;

	private Term term;

	private Bible bible;
	
	private int depth;

	public Locator() {
		this.depth = 0;
	}

	/**
	 * Leaves bible null and depth at Java's default of zero.
	 */
	public Locator(Book book, Term term) {
		this.book = book;
		this.term = term;
	}

	public Locator(Bible bible, Book book, Term term) {
		this.bible = bible;
		this.book = book;
		this.term = term;
		this.depth = 0;
	}

	public Book getBook() {
		return book;
	}
	
	public Bible getBible() {
		return bible;
	}

	public Term getTerm() {
		return term;
	}

	public int getDepth() {
		return depth;
	}

	public boolean hasBook() {
		return book != null;
	}

	public boolean hasTerm() {
		return term != null;
	}

	public void setBook(Book book) {
		this.book = book;
	}

	public void setTerm(Term term) {
		this.term = term;
	}

	public void setDepth(int depth) {
		this.depth = depth;
	}
	

	/**
	 * True when the position names both a book and a term.
	 */
	public boolean isValid() {
		return hasBook() && hasTerm();
	}
}
