// Stand-in for the Hub client library (not the real one): what checking Hub's URL and the service's credentials found.
package jetbrains.jetpass.client.accounts;

import org.jetbrains.annotations.NotNull;

public class ServiceCredentialsValidationResult {
  @NotNull private final Status myStatus;
  @NotNull private final String myMessage;

  public ServiceCredentialsValidationResult(@NotNull Status status, @NotNull String message) {
    myStatus = status;
    myMessage = message;
  }

  @NotNull
  public Status getStatus() {
    return myStatus;
  }

  @NotNull
  public String getMessage() {
    return myMessage;
  }

  public boolean getVerified() {
    return myStatus == Status.OK;
  }

  public boolean getSecretValid() {
    return myStatus == Status.OK || myStatus == Status.SERVICE_NOT_VERIFIED;
  }

  public boolean getRegistered() {
    return getSecretValid() || myStatus == Status.SERVICE_WRONG_SECRET;
  }

  public enum Status {
    OK("OK"),
    EMPTY_URL("Hub URL is empty"),
    MALFORMED_URL("Malformed Hub URL"),
    UNKNOWN_HOST("Unknown host"),
    CANT_CONNECT("Cannot connect to Hub"),
    TIMEOUT("Timeout"),
    WRONG_URL("Wrong Hub URL"),
    SERVICE_CREDENTIALS_UNDEFINED("Service credentials are not defined"),
    SERVICE_NOT_REGISTERED("Service is not registered"),
    SERVICE_WRONG_SECRET("Wrong service secret"),
    SERVICE_NOT_VERIFIED("Service is not verified"),
    OTHER("Error");

    @NotNull private final String myMessage;

    Status(@NotNull String message) {
      myMessage = message;
    }

    @NotNull
    public String getMessage() {
      return myMessage;
    }
  }
}
