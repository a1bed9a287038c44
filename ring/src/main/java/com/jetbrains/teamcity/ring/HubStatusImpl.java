/*
 * Turns either a Hub service-credentials validation result or a custom error into messages and
 * status flags. A custom error message, when present, is returned first by getMessage,
 * getStatusMessage and getErrorMessage. The URL_DOES_NOT_MATCH type makes isConnected,
 * isSecretValid and isRegistered report true. Without a validation result, these flags and
 * isVerified are false, and the messages fall back to "Unknown error". Warnings are the only state
 * that changes after construction. They build up through addWarning.
 */
package com.jetbrains.teamcity.ring;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jetbrains.buildServer.util.StringUtil;
import jetbrains.jetpass.client.accounts.ServiceCredentialsValidationResult;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HubStatusImpl implements HubStatus {

  @Nullable private final ServiceCredentialsValidationResult myServiceCredentialsValidationResult;
  @Nullable private final ErrorType myCustomErrorType;
  @Nullable private final String myCustomErrorMessage;
  @Nullable private final String myCustomData;
  /**
   * This list is the only state that changes after construction. It is exposed only as a read-only
   * view.
   */
  @NotNull private final List<String> myWarnings = new ArrayList<String>();

  public enum ErrorType {
    URL_DOES_NOT_MATCH
  }

  public HubStatusImpl(@NotNull final ServiceCredentialsValidationResult serviceCredentialsValidationResult) {
    this(
      serviceCredentialsValidationResult,
      null,
      null,
      null
    );
  }

  /**
   * With no error type and no validation result, isUrlDoesNotMatch, isConnected, isSecretValid,
   * isRegistered and isVerified are all false.
   */
  public HubStatusImpl(@NotNull final String errorMessage) {
    this(
      null,
      null,
      errorMessage,
      null
    );
  }

  public HubStatusImpl(@NotNull final ErrorType errorType,
                       @NotNull final String errorMessage,
                       @Nullable final String customData) {
    this(
      null,
      errorType,
      errorMessage,
      customData
    );
  }

  private HubStatusImpl(@Nullable ServiceCredentialsValidationResult serviceCredentialsValidationResult,
                        @Nullable ErrorType customErrorType,
                        @Nullable String customErrorMessage,
                        @Nullable String customData) {
    myServiceCredentialsValidationResult = serviceCredentialsValidationResult;
    myCustomErrorType = customErrorType;
    myCustomErrorMessage = customErrorMessage;
    myCustomData = customData;
  }

  @Override
  public void addWarning(@NotNull final String warning) {
    myWarnings.add(warning);
  }

  @Override
  @NotNull
  public List<String> getWarnings() {
    // The view reflects warnings added later, but it cannot be used to change the list.
    return Collections.unmodifiableList(myWarnings);
  }

  @Nullable
  public String getCustomData() {
    return myCustomData;
  }

  @Override
  @NotNull
  public String getMessage() {
    final String UNKNOWN_ERROR = "Unknown error";

    if (myCustomErrorMessage != null) {
      return myCustomErrorMessage;
    }

    if (myServiceCredentialsValidationResult == null) {
      return UNKNOWN_ERROR;
    }

    // Both texts are normalized before they are compared, so "RING" in one text and "Hub" in the
    // other match.
    final String message = normalize(myServiceCredentialsValidationResult.getMessage());
    final String statusMessage = normalize(myServiceCredentialsValidationResult.getStatus().getMessage());

    String result;
    // The status text is prefixed only when neither text contains the other, ignoring case. For
    // example, with message "bad secret" and status "Wrong secret", neither contains the other, so
    // the result is "Wrong secret: bad secret". With status "Bad secret", the result is just "bad
    // secret".
    if (StringUtil.containsIgnoreCase(message, statusMessage) || StringUtil.containsIgnoreCase(statusMessage, message)) {
      result = message;
    } else {
      result = statusMessage + ": " + message;
    }
    return result;
  }

  @Override
  @NotNull
  public String getStatusMessage() {
    final String UNKNOWN_ERROR = "Unknown error";

    if (myCustomErrorMessage != null) {
      return myCustomErrorMessage;
    }

    if (myServiceCredentialsValidationResult == null) {
      return UNKNOWN_ERROR;
    }

    // Unlike getMessage, this returns only the status text, without the detail message.
    return normalize(myServiceCredentialsValidationResult.getStatus().getMessage());
  }

  @Override
  public boolean isUrlDoesNotMatch() {
    return myCustomErrorType == ErrorType.URL_DOES_NOT_MATCH;
  }

  @Override
  public boolean isVerified() {
    return myServiceCredentialsValidationResult != null && myServiceCredentialsValidationResult.getVerified();
  }

  @Override
  public boolean isSecretValid() {
    // A URL mismatch counts as valid, so that status does not report a credentials problem.
    return isUrlDoesNotMatch() ||
            myServiceCredentialsValidationResult != null && myServiceCredentialsValidationResult.getSecretValid();
  }

  @Override
  public boolean isRegistered() {
    return isUrlDoesNotMatch() ||
            myServiceCredentialsValidationResult != null && myServiceCredentialsValidationResult.getRegistered();
  }

  @Override
  public boolean isConnected() {
    if (isUrlDoesNotMatch()) return true;
    if (myServiceCredentialsValidationResult == null) return false;
    final ServiceCredentialsValidationResult.Status status = myServiceCredentialsValidationResult.getStatus();
    // Only these statuses count as connected, and every other status yields false. Statuses about
    // the service's own credentials still mean Hub was reachable.
    return
      status == ServiceCredentialsValidationResult.Status.OK ||
      status == ServiceCredentialsValidationResult.Status.OTHER ||
      status == ServiceCredentialsValidationResult.Status.SERVICE_NOT_VERIFIED ||
      status == ServiceCredentialsValidationResult.Status.SERVICE_WRONG_SECRET ||
      status == ServiceCredentialsValidationResult.Status.SERVICE_NOT_REGISTERED ||
      status == ServiceCredentialsValidationResult.Status.SERVICE_CREDENTIALS_UNDEFINED;
  }

  @Override
  @Nullable
  public String getErrorMessage() {
    if (myCustomErrorMessage != null) {
      return myCustomErrorMessage;
    }

    // Checks run in order: connectivity, then the secret, then verification. Only the first
    // failing check is reported, and null means none failed.
    if (!isConnected()) {
      return "Hub settings are invalid: " + getMessage();
    } else if (!isSecretValid()) {
      return "TeamCity Hub service is not registered or its credentials are invalid";
    } else if (!isVerified()) {
      return "TeamCity Hub service is not verified";
    } else {
      return null;
    }
  }

  @NotNull
  private static String normalize(@NotNull final String message) {
    // Case-sensitive replacement. "HUB", "Ring" and "RING" become "Hub", so "RING error" becomes
    // "Hub error", but lowercase "ring" stays unchanged.
    return  message
            .replace("HUB", "Hub")
            .replace("Ring", "Hub")
            .replace("RING", "Hub");

  }
}
