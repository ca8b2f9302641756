package com.oreilly.servlet;

/**
 *  This is a class for exceptions thrown when a searched for
 *  cookie is not found. This is just a specialization of <code>
 *  Exception</code>.
 */
public class CookieNotFoundException extends Exception {
  /**
   * Fixed serial version keeps serialized instances readable between builds; changing it breaks
   * deserialization of older ones.
   */
  private static final long serialVersionUID = 3826717757751281198L;

  /**
   *  Constructs a new <code>CookieNotFoundException</code>
   */
  public CookieNotFoundException() {
    super();
  }

  /**
   *  Constructs a new <code>CookieNotFoundException</code>
   * with the message specified.
   */
  public CookieNotFoundException(String message) {
    super(message);
  }
}
