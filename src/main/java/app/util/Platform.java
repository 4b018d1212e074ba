/*
 * The platforms the code can tell apart, as enum constants.
 */
package app.util;

public enum Platform {
  ANDROID,
  IOS
}
