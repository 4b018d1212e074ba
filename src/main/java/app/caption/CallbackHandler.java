/*
 * Takes success, failure and progress messages as text, plus a signing identity and a provisioning
 * profile.
 */
package app.caption;

public class CallbackHandler
{

   public void onSuccess(String message) {}
   public void onFailure(String message) {}
   public void onProgress(String message) {}
   public void setSigningIdentity(String identity) {}
   public void setProvisioningProfile(String profile) {}
   
}
