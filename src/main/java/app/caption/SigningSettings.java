package app.caption;

/**
 * The keystore settings used to sign a build.
 */
public class SigningSettings {
}
