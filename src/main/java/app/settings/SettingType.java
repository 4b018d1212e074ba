/*
 * The kinds of control a settings entry can be.
 */
package app.settings;

public enum SettingType {
  CHECKBOX,
  LIST,
  TIME
}
