package com.oreilly.servlet;

/**
 *  This is a class for exceptions thrown when a searched
 *  for parameter is not found. This is just a specialization
 *  of <code>Exception</code>.
 */
public class ParameterNotFoundException extends Exception {
  /**
   * Fixed serial version keeps serialized instances readable between builds; changing it breaks
   * deserialization of older ones.
   */
  private static final long serialVersionUID = 4422875541335393521L;

  /**
   *  Constructs a new <code>ParameterNotFoundException</code>.
   */
  public ParameterNotFoundException() {
    super();
  }

  /**
   *  Constructs a new <code>ParameterNotFoundException</code>
   * with the message specified.
   */
  public ParameterNotFoundException(String message) {
    super(message);
  }
}
