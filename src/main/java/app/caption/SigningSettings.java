/*
 * Holds four signing strings, each starting empty and only set through its setter.
 */
package app.caption;

/**
 * The keystore settings used to sign a build.
 */
public class SigningSettings {
  /**
   * No getters are declared here, so these values are only written within this class.
   */
  private String keystore = "";
  private String keystorePassword = "";
  private String alias = "";
  private String aliasPassword = "";

  public void setKeystore(String keystore) {
    this.keystore = keystore;
  }

  public void setKeystorePassword(String keystorePassword) {
    this.keystorePassword = keystorePassword;
  }

  public void setAlias(String alias) {
    this.alias = alias;
  }

  public void setAliasPassword(String aliasPassword) {
    this.aliasPassword = aliasPassword;
  }
}
